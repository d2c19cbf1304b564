/*
 * Gives an array's length; a null array throws NullPointerException.
 */
package fm.liveswitch;

public class ArrayExtensions {
	public static <T> int getLength(T[] array) {
		return array.length;
	}
}
