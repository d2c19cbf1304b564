/*
 * Runs each connection against a local MediaServer, started fresh for each test on a free port,
 * and checks the messages each peer received and the frames that come back. Helpers open
 * connections one at a time so that peers are indexed in opening order, and they record state
 * changes or received frames. Waits poll with a five-second limit instead of sleeping for a fixed
 * time.
 */
package fm.liveswitch;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mediaserver.MediaServer;

/**
 * The jobs that carry media over the WebSocket, against the stand-in media server.
 */
class WssMediaTest {
	private MediaServer __server;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 leaves the choice of port to the system, and getPort reads back the one in use.
		__server = MediaServer.start(0);
	}

	@AfterEach
	void stopServer() throws Exception {
		__server.stop();
	}

	/**
	 * Polls up to 500 times, 10 ms apart, for about five seconds, then asserts once more so that a
	 * condition turning true at the very end still passes.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static WssServiceOpenArgs args(int port) {
		WssServiceOpenArgs args = new WssServiceOpenArgs();
		args.setUrl("ws://127.0.0.1:" + port);
		return args;
	}

	/**
	 * Opens a connection and waits until the server has its peer, so peers are in opening order.
	 */
	private WssWebSocketConnection open(LocalMedia localMedia, RemoteMedia remoteMedia, StreamBase... streams) throws InterruptedException {
		// Counting the peers first makes the wait target this connection's peer, so
		// getPeers().get(n) is the n-th connection opened.
		int peers = __server.getPeers().size();
		WssWebSocketConnection connection = new WssWebSocketConnection(localMedia, localMedia, remoteMedia, streams);
		connection.addToWebSocketConnection(args(__server.getPort()));
		await(() -> __server.getPeers().size() == peers + 1);
		return connection;
	}

	private static List<ConnectionState> record(WssWebSocketConnection connection) {
		List<ConnectionState> seen = new ArrayList<ConnectionState>();
		connection.addOnStateChange(c -> seen.add(c.getState()));
		return seen;
	}

	private static BlockingQueue<String> record(RemoteMedia remoteMedia) {
		BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		remoteMedia.addOnAudioFrame(frame -> frames.add("audio " + new String(frame)));
		remoteMedia.addOnVideoFrame(frame -> frames.add("video " + new String(frame)));
		return frames;
	}

	@Test
	void opensOrFailsWhereNothingListens() throws Exception {
		WssWebSocketConnection connection = new WssWebSocketConnection(null, null, new RemoteMedia(), new StreamBase[0]);
		List<ConnectionState> seen = record(connection);
		connection.addToWebSocketConnection(args(__server.getPort()));
		// Both states are already recorded here, since adding returns only after the socket has
		// opened.
		assertEquals(List.of(ConnectionState.Connecting, ConnectionState.Connected), seen);

		int freePort;
		// Binding and then releasing a port leaves nothing listening there, so the connect is
		// refused and the connection fails before the call returns.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		WssWebSocketConnection refused = new WssWebSocketConnection(null, null, new RemoteMedia(), new StreamBase[0]);
		refused.addToWebSocketConnection(args(freePort));
		assertEquals(ConnectionState.Failed, refused.getState());
		assertNotNull(refused.getError());
	}

	@Test
	void streamsFramesBackOnTheirOwnKindAtTheStreamsBitrates() throws Exception {
		RemoteMedia receiveOnlyMedia = new RemoteMedia();
		BlockingQueue<String> receivedOnly = record(receiveOnlyMedia);
		open(null, receiveOnlyMedia, new AudioStream()).streamOverWebSocket(1, 2);
		MediaServer.Peer receiveOnly = __server.getPeers().get(0);
		await(() -> receiveOnly.getMessages().size() == 1);
		// With no local media there is no local message, so a receive-only connection only asks
		// for remote streams 1 and 2.
		assertEquals(List.of("remote 1 2"), receiveOnly.getMessages());

		open(new LocalMedia(), null, new AudioStream()).streamOverWebSocket(3, 4);
		MediaServer.Peer sendOnly = __server.getPeers().get(1);
		await(() -> sendOnly.getMessages().size() == 1);
		// With no remote media only the local command goes out, and since the stream's max send
		// bitrate is 0 these are the defaults.
		assertEquals(List.of("local 3 4 64000 691000"), sendOnly.getMessages());

		AudioStream audio = new AudioStream();
		// Set in kbps; the server sees it in bits per second, so 32 becomes 32000.
		audio.setMaxSendBitrate(32);
		LocalMedia localMedia = new LocalMedia();
		RemoteMedia remoteMedia = new RemoteMedia();
		BlockingQueue<String> received = record(remoteMedia);
		// Because ids 1 and 2 are used again, the frames reach both this sender's remote media and
		// the receive-only peer, with audio before video in each.
		open(localMedia, remoteMedia, audio, new VideoStream()).streamOverWebSocket(1, 2);
		localMedia.raiseAudioFrame("a".getBytes());
		localMedia.raiseVideoFrame("v".getBytes());
		for (BlockingQueue<String> frames : List.of(received, receivedOnly)) {
			assertEquals("audio a", frames.poll(5, TimeUnit.SECONDS));
			assertEquals("video v", frames.poll(5, TimeUnit.SECONDS));
		}
		MediaServer.Peer sender = __server.getPeers().get(2);
		assertEquals(32000, sender.getAudioBitrate());
		assertEquals(691000, sender.getVideoBitrate());
	}

	@Test
	void updatesSendTheDiffAndResolveOnAcknowledgement() throws Exception {
		AudioStream audio = new AudioStream();
		// Differs from the new config's false, so the message flags local audio muted with the
		// value false and every other value stays false.
		audio.setInputMuted(true);
		WssWebSocketConnection connection = open(new LocalMedia(), new RemoteMedia(), audio, new VideoStream());
		Promise<Object> update = new Promise<Object>();
		AtomicReference<String> outcome = new AtomicReference<String>();
		update.then(result -> outcome.set("acknowledged"));
		connection.updateWebSocketConnection(new ConnectionConfig(), update);
		await(() -> outcome.get() != null);
		// Only the update reached this peer, since streamOverWebSocket was never called.
		assertEquals(List.of("update true false false false false false false false false false false false"), __server.getPeers().get(0).getMessages());

		connection.close();
		await(() -> connection.getState() == ConnectionState.Closed);
		Promise<Object> unsent = new Promise<Object>();
		unsent.fail(e -> outcome.set("rejected"));
		// The promise is rejected before updateWebSocketConnection returns, so outcome is checked
		// without waiting.
		connection.updateWebSocketConnection(new ConnectionConfig(), unsent);
		assertEquals("rejected", outcome.get());
	}

	@Test
	void closesOnceTheSocketClosesAndFailsWhenTheServerDropsIt() throws Exception {
		WssWebSocketConnection closed = open(null, new RemoteMedia());
		List<ConnectionState> closedStates = record(closed);
		closed.close();
		// Closing is recorded during close(), while Closed waits for the socket's close callback.
		assertEquals(ConnectionState.Closing, closedStates.get(0));
		await(() -> closed.getState() == ConnectionState.Closed);
		assertEquals(List.of(ConnectionState.Closing, ConnectionState.Closed), closedStates);
		assertNull(closed.getError());

		WssWebSocketConnection dropped = open(null, new RemoteMedia());
		List<ConnectionState> droppedStates = record(dropped);
		// The server closing the socket before this side started closing makes the connection fail
		// and keep an error.
		__server.getConnections().forEach(WebSocket::close);
		await(() -> dropped.getState() == ConnectionState.Failed);
		assertEquals(List.of(ConnectionState.Failing, ConnectionState.Failed), droppedStates);
		assertNotNull(dropped.getError());
	}
}
