package fm.liveswitch;

public interface IVideoStream {
	/**
	 * In kbps; 0 keeps the default.
	 */
	int getMaxSendBitrate();

	boolean getInputMuted();

	StreamDirection getDirection();

	boolean getRemoteSend();
}
