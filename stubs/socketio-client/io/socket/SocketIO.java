/*
 * Stand-in for io.socket.SocketIO of the old socket.io-java-client, which no registry serves:
 * the members that CoreService uses, handing the transport to the served
 * io.socket:socket.io-client. It reconnects nothing by itself.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONArray;

public class SocketIO {
	private final Socket socket;
	private IOCallback callback;
	/**
	 * The client library hands events out by name only, so every event is taken from the
	 * packets: the event's name first, then its arguments.
	 */
	private final Emitter.Listener eventListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Packet<?> packet = (Packet<?>) args[0];
			if (packet.type == Parser.EVENT) {
				JSONArray data = (JSONArray) packet.data;
				Object[] eventArgs = new Object[data.length() - 1];
				for (int i = 0; i < eventArgs.length; i++) {
					eventArgs[i] = data.opt(i + 1);
				}
				// Every event reaches the callback with a null acknowledge in this stub, even when
				// the server asked for a reply, whereas the real client hands over an acknowledge
				// that answers the server.
				callback.on(data.optString(0), null, eventArgs);
			}
		}
	};

	/**
	 * @throws MalformedURLException when url is not a URL
	 */
	public SocketIO(String url) throws MalformedURLException, URISyntaxException {
		IO.Options options = new IO.Options();
		options.reconnection = false;
		socket = IO.socket(new URL(url).toURI(), options);
	}

	/**
	 * Connects in the background. The callback hears of the connection, of each event from the
	 * server, of a drop, and once of a connection that could not be made.
	 */
	public void connect(final IOCallback callback) {
		this.callback = callback;
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				close();
				callback.onError(new SocketIOException(String.valueOf(args[0])));
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				close();
				callback.onDisconnect();
			}
		});
		socket.io().on(Manager.EVENT_PACKET, eventListener);
		socket.connect();
	}

	/**
	 * Closes the socket; a connected one tells its callback onDisconnect before this returns.
	 */
	public void disconnect() {
		boolean connected = socket.connected();
		close();
		if (connected) {
			callback.onDisconnect();
		}
	}

	private void close() {
		socket.off();
		socket.io().off(Manager.EVENT_PACKET, eventListener);
		socket.close();
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}
}
