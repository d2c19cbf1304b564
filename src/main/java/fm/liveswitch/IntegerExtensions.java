/*
 * Turns an int into its decimal text, such as -42 into "-42".
 */
package fm.liveswitch;

public class IntegerExtensions {
	public static String toString(int value) {
		return Integer.toString(value);
	}
}
