package fm.liveswitch;

import java.util.ArrayList;

/**
 * A connection that carries its media over a WebSocket to a media server. Call
 * addToWebSocketConnection, then streamOverWebSocket; updateWebSocketConnection changes what flows,
 * and close ends it.
 */
public class WssWebSocketConnection extends WssWebSocketConnectionBase<WssWebSocketConnection, StreamBase, AudioStream, VideoStream, DataStream, DataChannel> {
	public WssWebSocketConnection(String id, LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, RemoteMedia remoteMedia, StreamBase[] streams) {
		super(id, localMediaForAudio, localMediaForVideo, remoteMedia, streams);
	}

	public WssWebSocketConnection(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, RemoteMedia remoteMedia, StreamBase[] streams) {
		super(localMediaForAudio, localMediaForVideo, remoteMedia, streams);
	}

	@Override
	public AudioStream[] getAudioStreams() {
		return __audioStreams.toArray(new AudioStream[0]);
	}

	@Override
	public VideoStream[] getVideoStreams() {
		return __videoStreams.toArray(new VideoStream[0]);
	}

	@Override
	public DataStream[] getDataStreams() {
		return __dataStreams.toArray(new DataStream[0]);
	}

	/**
	 * Audio streams, then video, then data.
	 */
	@Override
	public StreamBase[] getStreams() {
		ArrayList<StreamBase> streams = new ArrayList<StreamBase>(__audioStreams);
		streams.addAll(__videoStreams);
		streams.addAll(__dataStreams);
		return streams.toArray(new StreamBase[0]);
	}

	/**
	 * Decided by the media given, not by the stream directions.
	 */
	@Override
	protected boolean isCapableOfSending() {
		return __localMediaForAudio != null || __localMediaForVideo != null;
	}

	@Override
	protected boolean isCapableOfReceiving() {
		return __remoteMedia != null;
	}

	/**
	 * The connection goes Connected when the socket opens, and fails when the socket errors or
	 * closes before this connection started to close or fail.
	 */
	@Override
	protected WssManager createWssManager(WssServiceOpenArgs args) {
		return new WssManager(args, new IAction1<WssManager>() {
			public void invoke(WssManager manager) {
				setState(ConnectionState.Connected);
			}
		}, new IAction1<String>() {
			public void invoke(String reason) {
				if (!isTerminatingOrTerminated()) {
					fail(new Error(reason));
				}
			}
		});
	}
}
