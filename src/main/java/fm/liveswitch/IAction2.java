/*
 * A callback that takes two values and returns nothing.
 */
package fm.liveswitch;

public interface IAction2<T1, T2> {
	void invoke(T1 p1, T2 p2);
}
