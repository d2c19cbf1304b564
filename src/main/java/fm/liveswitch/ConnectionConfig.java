/*
 * Six independent flags, each false until set, for muting or disabling local audio and video and
 * for disabling remote audio and video.
 */
package fm.liveswitch;

/**
 * The wanted state of the first audio and video streams, which updateWebSocketConnection sends as
 * a diff.
 */
public class ConnectionConfig {
	/**
	 * Compared with the first audio stream's input-muted state: in the test, a muted stream and
	 * this left false send an update flag of true with the value false.
	 */
	private boolean _localAudioMuted;

	public boolean getLocalAudioMuted() {
		return _localAudioMuted;
	}

	public void setLocalAudioMuted(boolean value) {
		_localAudioMuted = value;
	}

	/**
	 * Like every flag here, sent with its own update bit, so a change to it alone leaves the other
	 * bits false.
	 */
	private boolean _localAudioDisabled;

	public boolean getLocalAudioDisabled() {
		return _localAudioDisabled;
	}

	public void setLocalAudioDisabled(boolean value) {
		_localAudioDisabled = value;
	}

	private boolean _remoteAudioDisabled;

	public boolean getRemoteAudioDisabled() {
		return _remoteAudioDisabled;
	}

	public void setRemoteAudioDisabled(boolean value) {
		_remoteAudioDisabled = value;
	}

	private boolean _localVideoMuted;

	public boolean getLocalVideoMuted() {
		return _localVideoMuted;
	}

	public void setLocalVideoMuted(boolean value) {
		_localVideoMuted = value;
	}

	private boolean _localVideoDisabled;

	public boolean getLocalVideoDisabled() {
		return _localVideoDisabled;
	}

	public void setLocalVideoDisabled(boolean value) {
		_localVideoDisabled = value;
	}

	private boolean _remoteVideoDisabled;

	public boolean getRemoteVideoDisabled() {
		return _remoteVideoDisabled;
	}

	public void setRemoteVideoDisabled(boolean value) {
		_remoteVideoDisabled = value;
	}
}
