package fm.liveswitch;

public class Utility {
	/**
	 * A new unique id on each call.
	 */
	public static String generateId() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
