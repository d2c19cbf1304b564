package fm.liveswitch;

/**
 * An action with an id, so that another instance with the same id can remove it from an event.
 */
public interface IActionDelegate2<T1, T2> extends IAction2<T1, T2> {
	String getId();
}
