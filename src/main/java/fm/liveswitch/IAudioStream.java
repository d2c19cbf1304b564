package fm.liveswitch;

public interface IAudioStream {
	/**
	 * In kbps; 0 keeps the default.
	 */
	int getMaxSendBitrate();

	boolean getInputMuted();

	StreamDirection getDirection();

	boolean getRemoteSend();
}
