/*
 * Exercises a WebSocket media connection's behaviour that works without any server: how it is
 * built from streams, its state-change listeners, its close and fail paths, its stats and the
 * WebRTC-only members. Each test builds its own connections, mostly through connection(), and
 * records states through delegate(), so no test relies on another's state.
 */
package fm.liveswitch;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The jobs of a connection that need no media server.
 */
class WssWebSocketConnectionTest {
	/**
	 * Gives a connection with no given id and no streams, so its id is generated.
	 */
	private static WssWebSocketConnection connection() {
		return new WssWebSocketConnection(null, null, null, new StreamBase[0]);
	}

	/**
	 * The listener test removes listeners by passing a new delegate with the same id, so matching
	 * is by this id, not by object identity.
	 */
	private static IActionDelegate1<WssWebSocketConnection> delegate(String id, List<ConnectionState> seen) {
		return new IActionDelegate1<WssWebSocketConnection>() {
			public String getId() {
				return id;
			}

			public void invoke(WssWebSocketConnection connection) {
				seen.add(connection.getState());
			}
		};
	}

	@Test
	void createsConnectionFromStreams() {
		AudioStream audio = new AudioStream();
		VideoStream video = new VideoStream();
		DataStream data = new DataStream();
		// The streams are passed as data, video, audio, yet getStreams is expected to return them
		// as audio, video, data.
		WssWebSocketConnection connection = new WssWebSocketConnection("given", null, null, null, new StreamBase[] { data, video, audio });
		assertArrayEquals(new StreamBase[] { audio, video, data }, connection.getStreams());
		assertSame(audio, connection.getAudioStream());
		assertSame(video, connection.getVideoStream());
		assertSame(data, connection.getDataStream());
		assertTrue(connection.getHasAudio() && connection.getHasVideo() && connection.getHasData());
		assertTrue(audio.getUseWssForMedia() && video.getUseWssForMedia() && data.getUseWssForMedia());
		assertTrue(connection.getLegacyTimeout());
		assertEquals(30000, connection.getTimeout());
		assertEquals(1, connection.getDeadStreamTimeout());
		assertEquals("given", connection.getId());

		WssWebSocketConnection empty = connection();
		assertNotNull(empty.getId());
		// Two connections made without an id each get their own non-null id.
		assertNotEquals(empty.getId(), connection().getId());
		assertNull(empty.getAudioStream());
		assertFalse(empty.getHasAudio() || empty.getHasVideo() || empty.getHasData());

		// This anonymous subclass is none of the three supported stream kinds.
		StreamBase untyped = new StreamBase(null) {
		};
		RuntimeException e = assertThrows(RuntimeException.class, () -> new WssWebSocketConnection(null, null, null, new StreamBase[] { untyped }));
		// The message is read from the cause, because the constructor's error arrives wrapped in
		// another exception.
		assertEquals("Unsupported stream type.", e.getCause().getMessage());
	}

	@Test
	void stateChangeListenersAreCalledOnRealChangesAndRemovedById() {
		WssWebSocketConnection connection = connection();
		List<ConnectionState> seen = new ArrayList<ConnectionState>();
		IActionDelegate1<WssWebSocketConnection> listener = delegate("listener", seen);
		connection.addOnStateChange(listener);
		connection.addOnStateChange(listener);
		connection.addOnStateChange(null);
		connection.setState(ConnectionState.Connecting);
		connection.setState(ConnectionState.Connecting);
		// Both entries come from the first call, which reaches both copies of the listener, while
		// the null listener adds nothing. The repeated Connecting is not a real change and reaches
		// no listener.
		assertEquals(List.of(ConnectionState.Connecting, ConnectionState.Connecting), seen);

		// Each removal by id takes off one copy only, so Connected is seen once and Closing is not
		// seen at all.
		connection.removeOnStateChange(delegate("listener", new ArrayList<ConnectionState>()));
		connection.setState(ConnectionState.Connected);
		assertEquals(3, seen.size());
		connection.removeOnStateChange(delegate("listener", new ArrayList<ConnectionState>()));
		connection.setState(ConnectionState.Closing);
		assertEquals(3, seen.size());
	}

	@Test
	void closeAndFailWithoutManagerEndAtOnceAndTheFirstPathWins() {
		WssWebSocketConnection closed = connection();
		List<ConnectionState> seen = new ArrayList<ConnectionState>();
		closed.addOnStateChange(delegate("seen", seen));
		assertTrue(closed.close());
		assertFalse(closed.close());
		Error late = new Error("late");
		// Failing after a close leaves the state Closed, yet it still records this error.
		closed.fail(late);
		assertEquals(List.of(ConnectionState.Closing, ConnectionState.Closed), seen);
		assertSame(late, closed.getError());

		WssWebSocketConnection failed = connection();
		failed.fail(new Error("first"));
		assertEquals(ConnectionState.Failed, failed.getState());
		assertFalse(failed.close());
		assertEquals(ConnectionState.Failed, failed.getState());

		WssWebSocketConnection closing = connection();
		closing.setState(ConnectionState.Closing);
		// Once Closing, a request for Failing is ignored, and Failed ends as Closed; the Failing
		// case below mirrors this.
		closing.setState(ConnectionState.Failing);
		assertEquals(ConnectionState.Closing, closing.getState());
		closing.setState(ConnectionState.Failed);
		assertEquals(ConnectionState.Closed, closing.getState());

		WssWebSocketConnection failing = connection();
		failing.setState(ConnectionState.Failing);
		failing.setState(ConnectionState.Closing);
		assertEquals(ConnectionState.Failing, failing.getState());
		failing.setState(ConnectionState.Closed);
		assertEquals(ConnectionState.Failed, failing.getState());
	}

	@Test
	void statsResolveAtOnceAndWebRtcMembersThrow() {
		WssWebSocketConnection connection = connection();
		Date before = new Date();
		AtomicReference<ConnectionStats> stats = new AtomicReference<ConnectionStats>();
		// The stats are read straight after this call, so the callback must run before getStats
		// returns.
		connection.getStats().then(stats::set);
		assertEquals(connection.getId(), stats.get().getId());
		assertFalse(stats.get().getTimestamp().before(before));
		assertEquals(MediaProtocol.WebSockets, connection.getMediaProtocol());
		// As with the constructor, the message sits on the cause of the thrown exception.
		RuntimeException e = assertThrows(RuntimeException.class, connection::createOffer);
		assertEquals("CreateOffer is not supported for WSS Media Connections. Only use on WebRTC connections.", e.getCause().getMessage());
	}
}
