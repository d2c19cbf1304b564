/*
 * Logging at two levels, with each message tagged by an id string.
 */
package fm.liveswitch;

public interface ILog {
	void debug(String id, String message);

	void warn(String id, String message);
}
