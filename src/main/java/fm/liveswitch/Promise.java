/*
 * Settling flips __settled under the lock and stores the value. Callbacks queued before that then
 * run after the lock is released, on the settling thread, while callbacks added later run at once
 * on the caller's thread.
 */
package fm.liveswitch;

import java.util.ArrayList;

/**
 * A Future that its maker settles. Only the first resolve or reject counts. Safe to settle from
 * another thread than the one that adds callbacks.
 */
public class Promise<T> implements Future<T> {
	private boolean __settled;
	private T __result;
	private Exception __exception;
	private ArrayList<IAction1<T>> __resolveActions = new ArrayList<IAction1<T>>();
	private ArrayList<IAction1<Exception>> __rejectActions = new ArrayList<IAction1<Exception>>();

	public Future<T> then(IAction1<T> resolveAction) {
		synchronized (this) {
			// Once the promise is settled the lists are never added to, so resolve and reject can
			// walk them outside the lock.
			if (!__settled) {
				__resolveActions.add(resolveAction);
				return this;
			}
		}
		// A rejected promise never runs resolve callbacks, and fail mirrors this for a resolved
		// one.
		if (__exception == null) {
			resolveAction.invoke(__result);
		}
		return this;
	}

	public Future<T> fail(IAction1<Exception> rejectAction) {
		synchronized (this) {
			if (!__settled) {
				__rejectActions.add(rejectAction);
				return this;
			}
		}
		if (__exception != null) {
			rejectAction.invoke(__exception);
		}
		return this;
	}

	public void resolve(T result) {
		synchronized (this) {
			if (__settled) {
				return;
			}
			__settled = true;
			__result = result;
		}
		for (IAction1<T> action : __resolveActions) {
			action.invoke(result);
		}
	}

	public void reject(Exception exception) {
		synchronized (this) {
			if (__settled) {
				return;
			}
			__settled = true;
			__exception = exception;
		}
		for (IAction1<Exception> action : __rejectActions) {
			action.invoke(exception);
		}
	}
}
