package fm.liveswitch;

/**
 * A result that comes later. Each callback runs once the result is settled, at once if it already
 * is.
 */
public interface Future<T> {
	Future<T> then(IAction1<T> resolveAction);

	Future<T> fail(IAction1<Exception> rejectAction);
}
