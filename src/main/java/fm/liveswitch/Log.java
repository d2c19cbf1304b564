package fm.liveswitch;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging. Each message is prefixed with the id it concerns.
 */
public class Log implements ILog {
	private Logger __logger;

	private Log(Logger logger) {
		__logger = logger;
	}

	/**
	 * Gives a log that writes under the name of type.
	 */
	public static ILog getLogger(Class<?> type) {
		return new Log(Logger.getLogger(type.getName()));
	}

	public static void error(String message, Exception exception) {
		Logger.getLogger(Log.class.getName()).log(Level.SEVERE, message, exception);
	}

	public void debug(String id, String message) {
		__logger.fine(StringExtensions.concat("[", id, "] ", message));
	}

	public void warn(String id, String message) {
		__logger.warning(StringExtensions.concat("[", id, "] ", message));
	}
}
