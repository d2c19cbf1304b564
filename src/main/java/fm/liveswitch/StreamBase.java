package fm.liveswitch;

public abstract class StreamBase {
	private StreamType _type;

	/**
	 * The type is fixed here; it decides which list of a connection the stream joins.
	 */
	protected StreamBase(StreamType type) {
		_type = type;
	}

	public StreamType getType() {
		return _type;
	}

	private boolean _useWssForMedia;

	public boolean getUseWssForMedia() {
		return _useWssForMedia;
	}

	public void setUseWssForMedia(boolean value) {
		_useWssForMedia = value;
	}
}
