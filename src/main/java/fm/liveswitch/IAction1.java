/*
 * A callback that takes one value and returns nothing.
 */
package fm.liveswitch;

public interface IAction1<T> {
	void invoke(T p);
}
