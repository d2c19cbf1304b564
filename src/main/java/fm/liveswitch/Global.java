package fm.liveswitch;

public class Global {
	/**
	 * Null-safe: two nulls are equal.
	 */
	public static boolean equals(Object a, Object b) {
		return java.util.Objects.equals(a, b);
	}

	/**
	 * Returns the listed delegate whose id equals id, or null.
	 */
	public static <T extends IAction1<?>> T findIActionDelegate1WithId(java.util.List<T> list, String id) {
		for (T item : list) {
			if (item instanceof IActionDelegate1 && equals(((IActionDelegate1<?>)item).getId(), id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the listed delegate whose id equals id, or null.
	 */
	public static <T extends IAction2<?, ?>> T findIActionDelegate2WithId(java.util.List<T> list, String id) {
		for (T item : list) {
			if (item instanceof IActionDelegate2 && equals(((IActionDelegate2<?, ?>)item).getId(), id)) {
				return item;
			}
		}
		return null;
	}
}
