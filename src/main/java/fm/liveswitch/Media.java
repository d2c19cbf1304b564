/*
 * Keeps one handler list for each frame kind and hands each raised frame to every handler of that
 * kind, in the order they were added.
 */
package fm.liveswitch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio and video frames as byte arrays, each kind an event. Frames may be raised on any thread.
 */
public abstract class Media {
	/**
	 * Copy-on-write, so a raise walks a snapshot: handlers added or removed during a raise take
	 * effect on the next frame.
	 */
	private List<IAction1<byte[]>> __onAudioFrame = new CopyOnWriteArrayList<IAction1<byte[]>>();
	private List<IAction1<byte[]>> __onVideoFrame = new CopyOnWriteArrayList<IAction1<byte[]>>();

	public void addOnAudioFrame(IAction1<byte[]> value) {
		if (value != null) {
			__onAudioFrame.add(value);
		}
	}

	public void removeOnAudioFrame(IAction1<byte[]> value) {
		// Removes one matching occurrence, so a handler added twice needs two removes.
		__onAudioFrame.remove(value);
	}

	public void raiseAudioFrame(byte[] frame) {
		for (IAction1<byte[]> item : __onAudioFrame) {
			item.invoke(frame);
		}
	}

	public void addOnVideoFrame(IAction1<byte[]> value) {
		if (value != null) {
			__onVideoFrame.add(value);
		}
	}

	public void removeOnVideoFrame(IAction1<byte[]> value) {
		__onVideoFrame.remove(value);
	}

	public void raiseVideoFrame(byte[] frame) {
		for (IAction1<byte[]> item : __onVideoFrame) {
			item.invoke(frame);
		}
	}
}
