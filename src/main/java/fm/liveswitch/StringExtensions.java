package fm.liveswitch;

public class StringExtensions {
	/**
	 * Joins the values in order; a null value adds nothing.
	 */
	public static String concat(String... values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (value != null) {
				builder.append(value);
			}
		}
		return builder.toString();
	}
}
