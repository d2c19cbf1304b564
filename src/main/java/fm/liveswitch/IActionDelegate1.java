package fm.liveswitch;

/**
 * An action with an id, so that another instance with the same id can remove it from an event.
 */
public interface IActionDelegate1<T> extends IAction1<T> {
	String getId();
}
