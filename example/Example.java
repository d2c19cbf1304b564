/*
 * Connects to the media server at the URL given, sends each word as an audio frame and then one
 * three-byte video frame, and prints the frames that come back on the remote media. Latches hold
 * main until frames return, an update is acknowledged and the connection ends, each for at most
 * five seconds. Between those waits it mutes local audio through an update, asks for stats and
 * closes.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.CountDownLatch;

import fm.liveswitch.AudioStream;
import fm.liveswitch.ConnectionConfig;
import fm.liveswitch.ConnectionState;
import fm.liveswitch.LocalMedia;
import fm.liveswitch.Promise;
import fm.liveswitch.RemoteMedia;
import fm.liveswitch.StreamBase;
import fm.liveswitch.VideoStream;
import fm.liveswitch.WssServiceOpenArgs;
import fm.liveswitch.WssWebSocketConnection;

/**
 * Sends each word given as an audio frame, and one video frame, to the media server at the URL
 * given, and prints what comes back. Arguments: the URL, then the words.
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		LocalMedia localMedia = new LocalMedia();
		RemoteMedia remoteMedia = new RemoteMedia();
		// Counts one frame per argument, with the URL's slot standing for the video frame, so a
		// URL and two words expect three frames back.
		CountDownLatch framesBack = new CountDownLatch(args.length);
		remoteMedia.addOnAudioFrame(frame -> {
			System.out.println("Audio frame back: " + new String(frame, UTF_8));
			framesBack.countDown();
		});
		remoteMedia.addOnVideoFrame(frame -> {
			System.out.println("Video frame back: " + frame.length + " bytes");
			framesBack.countDown();
		});

		WssWebSocketConnection connection = new WssWebSocketConnection(localMedia, localMedia, remoteMedia, new StreamBase[] { new AudioStream(), new VideoStream() });
		CountDownLatch ended = new CountDownLatch(1);
		connection.addOnStateChange(c -> {
			System.out.println("State: " + c.getState());
			// Either end state releases main's final wait, whether the close went through or the
			// socket failed.
			if (c.getState() == ConnectionState.Closed || c.getState() == ConnectionState.Failed) {
				ended.countDown();
			}
		});

		WssServiceOpenArgs openArgs = new WssServiceOpenArgs();
		openArgs.setUrl(args[0]);
		connection.addToWebSocketConnection(openArgs);
		// The state is read right after the call, since the call returns only once the socket has
		// opened or failed.
		if (connection.getState() != ConnectionState.Connected) {
			System.out.println("Could not connect: " + connection.getError().getMessage());
			return;
		}
		connection.streamOverWebSocket(1, 2);
		for (int i = 1; i < args.length; i++) {
			localMedia.raiseAudioFrame(args[i].getBytes(UTF_8));
		}
		localMedia.raiseVideoFrame(new byte[] { 1, 2, 3 });
		// A timeout is not checked here, so main goes on even if fewer frames came back.
		framesBack.await(5, SECONDS);

		ConnectionConfig config = new ConnectionConfig();
		config.setLocalAudioMuted(true);
		Promise<Object> update = new Promise<Object>();
		CountDownLatch acknowledged = new CountDownLatch(1);
		update.then(result -> {
			System.out.println("Update acknowledged: local audio muted");
			acknowledged.countDown();
		});
		connection.updateWebSocketConnection(config, update);
		acknowledged.await(5, SECONDS);

		connection.getStats().then(stats -> System.out.println("Stats: connection " + stats.getId() + " at " + stats.getTimestamp()));
		connection.close();
		ended.await(5, SECONDS);
		System.out.println("Final state: " + connection.getState());
	}
}
