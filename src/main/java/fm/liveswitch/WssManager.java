package fm.liveswitch;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Drives the WebSocket to the media server for one connection. Text messages carry the commands
 * (local, remote, update) and the server's updated replies. Each binary message is a frame: the
 * 4-byte big-endian stream id, then the frame's bytes.
 */
public class WssManager {
	private Promise<WebSocketCloseCompleteArgs> __closeComplete = new Promise<WebSocketCloseCompleteArgs>();
	private ConcurrentLinkedQueue<Promise<Object>> __pendingUpdates = new ConcurrentLinkedQueue<Promise<Object>>();
	private volatile RemoteMedia __remoteMedia;
	private volatile int __remoteAudioStreamId;
	private volatile int __remoteVideoStreamId;
	private LocalMedia __localMediaForAudio;
	private LocalMedia __localMediaForVideo;
	private IAction1<byte[]> __sendAudioFrame;
	private IAction1<byte[]> __sendVideoFrame;
	private WebSocketClient __socket;

	/**
	 * Opens the WebSocket to the args' URL and returns once it is open or has failed. onSocketOpen runs
	 * when it opens; onSocketClose runs with the reason when it errors or closes, whoever closed it.
	 */
	public WssManager(WssServiceOpenArgs args, final IAction1<WssManager> onSocketOpen, final IAction1<String> onSocketClose) {
		__socket = new WebSocketClient(URI.create(args.getUrl())) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				onSocketOpen.invoke(WssManager.this);
			}

			@Override
			public void onMessage(String message) {
				if (message.equals("updated")) {
					// The server acknowledges updates in the order they were sent.
					Promise<Object> promise = __pendingUpdates.poll();
					if (promise != null) {
						promise.resolve(null);
					}
				}
			}

			@Override
			public void onMessage(ByteBuffer message) {
				receiveFrame(message);
			}

			@Override
			public void onError(Exception ex) {
				onSocketClose.invoke(StringExtensions.concat("WebSocket error: ", ex.toString()));
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// A local media may outlive this socket, so it must stop sending here.
				if (__localMediaForAudio != null) {
					__localMediaForAudio.removeOnAudioFrame(__sendAudioFrame);
				}
				if (__localMediaForVideo != null) {
					__localMediaForVideo.removeOnVideoFrame(__sendVideoFrame);
				}
				onSocketClose.invoke(StringExtensions.concat("WebSocket closed (", IntegerExtensions.toString(code), "): ", reason));
				__closeComplete.resolve(new WebSocketCloseCompleteArgs());
			}
		};
		try {
			__socket.connectBlocking();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sends each frame that localMediaForAudio raises on audioStreamId, and each one that
	 * localMediaForVideo raises on videoStreamId. A null media sends nothing of its kind. The
	 * bitrates are in bits per second.
	 */
	public void streamLocalMedia(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, final int audioStreamId, final int videoStreamId, int audioBitrate, int videoBitrate) {
		__socket.send(StringExtensions.concat("local ", IntegerExtensions.toString(audioStreamId), " ", IntegerExtensions.toString(videoStreamId), " ", IntegerExtensions.toString(audioBitrate), " ", IntegerExtensions.toString(videoBitrate)));
		__sendAudioFrame = new IAction1<byte[]>() {
			public void invoke(byte[] frame) {
				sendFrame(audioStreamId, frame);
			}
		};
		__sendVideoFrame = new IAction1<byte[]>() {
			public void invoke(byte[] frame) {
				sendFrame(videoStreamId, frame);
			}
		};
		__localMediaForAudio = localMediaForAudio;
		__localMediaForVideo = localMediaForVideo;
		if (localMediaForAudio != null) {
			localMediaForAudio.addOnAudioFrame(__sendAudioFrame);
		}
		if (localMediaForVideo != null) {
			localMediaForVideo.addOnVideoFrame(__sendVideoFrame);
		}
	}

	/**
	 * Asks for the frames on audioStreamId and videoStreamId, and raises them on remoteMedia.
	 */
	public void streamRemoteMedia(RemoteMedia remoteMedia, int audioStreamId, int videoStreamId) {
		__remoteAudioStreamId = audioStreamId;
		__remoteVideoStreamId = videoStreamId;
		__remoteMedia = remoteMedia;
		__socket.send(StringExtensions.concat("remote ", IntegerExtensions.toString(audioStreamId), " ", IntegerExtensions.toString(videoStreamId)));
	}

	/**
	 * Sends the values in the order of the parameters. The promise resolves when the server
	 * acknowledges, or is rejected when the update can't be sent.
	 */
	public void sendConnectionUpdate(Promise<Object> promise, boolean updateLocalAudioMuted, boolean localAudioMuted, boolean updateLocalAudioDisabled, boolean localAudioDisabled, boolean updateRemoteAudioDisabled, boolean remoteAudioDisabled, boolean updateLocalVideoMuted, boolean localVideoMuted, boolean updateLocalVideoDisabled, boolean localVideoDisabled, boolean updateRemoteVideoDisabled, boolean remoteVideoDisabled) {
		boolean[] values = new boolean[] { updateLocalAudioMuted, localAudioMuted, updateLocalAudioDisabled, localAudioDisabled, updateRemoteAudioDisabled, remoteAudioDisabled, updateLocalVideoMuted, localVideoMuted, updateLocalVideoDisabled, localVideoDisabled, updateRemoteVideoDisabled, remoteVideoDisabled };
		StringBuilder message = new StringBuilder("update");
		for (boolean value : values) {
			message.append(' ').append(value);
		}
		__pendingUpdates.add(promise);
		try {
			__socket.send(message.toString());
		}
		catch (WebsocketNotConnectedException e) {
			__pendingUpdates.remove(promise);
			promise.reject(e);
		}
	}

	/**
	 * Closes the WebSocket. The future resolves when the close completes, at once if it already
	 * has.
	 */
	public Future<WebSocketCloseCompleteArgs> stop() {
		__socket.close();
		return __closeComplete;
	}

	private void sendFrame(int streamId, byte[] frame) {
		__socket.send(ByteBuffer.allocate(4 + frame.length).putInt(streamId).put(frame).array());
	}

	private void receiveFrame(ByteBuffer message) {
		int streamId = message.getInt();
		byte[] frame = new byte[message.remaining()];
		message.get(frame);
		if (streamId == __remoteAudioStreamId) {
			__remoteMedia.raiseAudioFrame(frame);
		}
		else if (streamId == __remoteVideoStreamId) {
			__remoteMedia.raiseVideoFrame(frame);
		}
	}
}
