/*
 * Declares the stream accessors, timeouts, error and event hooks that a connection offers, generic
 * over its own type and its stream types. Every event has both an add and a remove. Handlers get
 * the connection typed as TConnection, and the candidate and description events also get the
 * WebRTC value. The WebSocket connection fills it with audio, video and data streams and reports
 * its progress through the state-change event.
 */
package fm.liveswitch;

/**
 * A connection that carries audio, video and data streams.
 */
public interface IConnection<TConnection, TStream, TAudioStream, TVideoStream, TDataStream> {
	TAudioStream[] getAudioStreams();

	TAudioStream getAudioStream();

	TVideoStream[] getVideoStreams();

	TVideoStream getVideoStream();

	TDataStream[] getDataStreams();

	TDataStream getDataStream();

	boolean getHasAudio();

	boolean getHasData();

	boolean getHasVideo();

	TStream[] getStreams();

	int getDeadStreamTimeout();

	void setDeadStreamTimeout(int value);

	boolean getLegacyTimeout();

	void setLegacyTimeout(boolean value);

	int getTimeout();

	void setTimeout(int value);

	/**
	 * In the WebSocket connection this is set when the connection fails and stays null after a
	 * normal close, as the test checks.
	 */
	Error getError();

	void setError(Error value);

	void addOnExternalIdChange(IAction2<String, String> value);

	void removeOnExternalIdChange(IAction2<String, String> value);

	void addOnGatheringStateChange(IAction1<TConnection> value);

	void removeOnGatheringStateChange(IAction1<TConnection> value);

	void addOnIceConnectionStateChange(IAction1<TConnection> value);

	void removeOnIceConnectionStateChange(IAction1<TConnection> value);

	void addOnLocalCandidate(IAction2<TConnection, Candidate> value);

	void removeOnLocalCandidate(IAction2<TConnection, Candidate> value);

	void addOnLocalDescription(IAction2<TConnection, SessionDescription> value);

	void removeOnLocalDescription(IAction2<TConnection, SessionDescription> value);

	void addOnRemoteCandidate(IAction2<TConnection, Candidate> value);

	void removeOnRemoteCandidate(IAction2<TConnection, Candidate> value);

	void addOnRemoteDescription(IAction2<TConnection, SessionDescription> value);

	void removeOnRemoteDescription(IAction2<TConnection, SessionDescription> value);

	void addOnSignallingStateChange(IAction1<TConnection> value);

	void removeOnSignallingStateChange(IAction1<TConnection> value);

	/**
	 * The handler gets the connection itself and reads the new state from it.
	 */
	void addOnStateChange(IAction1<TConnection> value);

	void removeOnStateChange(IAction1<TConnection> value);
}
