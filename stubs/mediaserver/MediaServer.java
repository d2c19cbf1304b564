/*
 * Stand-in media server, for tests and the README example only: not a real media server. A
 * Java-WebSocket server on 127.0.0.1 that speaks the library's protocol. Each socket's text messages
 * say what it sends ("local <audioId> <videoId> <audioBitrate> <videoBitrate>"), what it receives
 * ("remote <audioId> <videoId>") and how that changes ("update" and twelve true/false values,
 * answered by "updated"). Each binary frame, a 4-byte stream id and the frame, is relayed to every
 * socket that receives that id, the sender too, unless the sender's local media of that kind is
 * muted or disabled or the receiver's remote media of that kind is disabled.
 */
package mediaserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MediaServer extends WebSocketServer {
	/**
	 * What the server keeps of one socket.
	 */
	public static class Peer {
		// -1: no id given yet.
		private int __sendAudioId = -1;
		private int __sendVideoId = -1;
		private int __receiveAudioId = -1;
		private int __receiveVideoId = -1;
		private int _audioBitrate;
		private int _videoBitrate;
		// In the order of an update's pairs: local audio muted, local audio disabled, remote audio
		// disabled, then the same three for video.
		private boolean[] __settings = new boolean[6];
		private List<String> _messages = new CopyOnWriteArrayList<String>();

		public int getAudioBitrate() {
			return _audioBitrate;
		}

		public int getVideoBitrate() {
			return _videoBitrate;
		}

		/**
		 * Every text message the socket sent, in order.
		 */
		public List<String> getMessages() {
			return _messages;
		}
	}

	private List<Peer> _peers = new CopyOnWriteArrayList<Peer>();
	private CountDownLatch __started = new CountDownLatch(1);
	private Exception __startError;

	private MediaServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	/**
	 * Starts a server on the port (0 for a free one) and returns once it listens.
	 */
	public static MediaServer start(int port) throws Exception {
		MediaServer server = new MediaServer(port);
		server.start();
		server.__started.await();
		if (server.__startError != null) {
			throw server.__startError;
		}
		return server;
	}

	public static void main(String[] args) throws Exception {
		MediaServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in media server listening on ws://127.0.0.1:" + server.getPort());
	}

	/**
	 * One a socket, in the order they opened.
	 */
	public List<Peer> getPeers() {
		return _peers;
	}

	@Override
	public void onStart() {
		__started.countDown();
	}

	@Override
	public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
		Peer peer = new Peer();
		socket.setAttachment(peer);
		_peers.add(peer);
	}

	@Override
	public synchronized void onMessage(WebSocket socket, String message) {
		Peer peer = socket.getAttachment();
		peer._messages.add(message);
		String[] words = message.split(" ");
		if (words[0].equals("local")) {
			peer.__sendAudioId = Integer.parseInt(words[1]);
			peer.__sendVideoId = Integer.parseInt(words[2]);
			peer._audioBitrate = Integer.parseInt(words[3]);
			peer._videoBitrate = Integer.parseInt(words[4]);
		}
		else if (words[0].equals("remote")) {
			peer.__receiveAudioId = Integer.parseInt(words[1]);
			peer.__receiveVideoId = Integer.parseInt(words[2]);
		}
		else if (words[0].equals("update")) {
			for (int i = 0; i < 6; i++) {
				if (Boolean.parseBoolean(words[1 + 2 * i])) {
					peer.__settings[i] = Boolean.parseBoolean(words[2 + 2 * i]);
				}
			}
			socket.send("updated");
		}
	}

	@Override
	public synchronized void onMessage(WebSocket socket, ByteBuffer message) {
		Peer sender = socket.getAttachment();
		int streamId = message.getInt(0);
		boolean audio = streamId == sender.__sendAudioId;
		if (!audio && streamId != sender.__sendVideoId) {
			// Not an id that the sender said it sends on.
			return;
		}
		if (audio ? sender.__settings[0] || sender.__settings[1] : sender.__settings[3] || sender.__settings[4]) {
			return;
		}
		for (WebSocket receiver : getConnections()) {
			// A socket is listed just before onOpen gives it its peer.
			Peer peer = receiver.getAttachment();
			if (peer != null && (streamId == peer.__receiveAudioId && !peer.__settings[2]) || (streamId == peer.__receiveVideoId && !peer.__settings[5])) {
				receiver.send(message.duplicate());
			}
		}
	}

	@Override
	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket socket, Exception ex) {
		if (socket == null) {
			// The server itself failed, so it may never start.
			__startError = ex;
			__started.countDown();
		}
	}
}
