package fm.liveswitch;

/**
 * The values that an audio or a video stream holds for a connection to send and update.
 */
public abstract class MediaStream extends StreamBase {
	protected MediaStream(StreamType type) {
		super(type);
	}

	private int _maxSendBitrate = 0;

	/**
	 * In kbps; 0 keeps the default.
	 */
	public int getMaxSendBitrate() {
		return _maxSendBitrate;
	}

	public void setMaxSendBitrate(int value) {
		_maxSendBitrate = value;
	}

	private boolean _inputMuted = false;

	public boolean getInputMuted() {
		return _inputMuted;
	}

	public void setInputMuted(boolean value) {
		_inputMuted = value;
	}

	private StreamDirection _direction = StreamDirection.SendReceive;

	public StreamDirection getDirection() {
		return _direction;
	}

	private boolean _remoteSend = true;

	/**
	 * Whether the remote side sends on this stream.
	 */
	public boolean getRemoteSend() {
		return _remoteSend;
	}
}
