/*
 * Stand-in for io.socket.IOCallback of the old socket.io-java-client, which no registry serves:
 * what a SocketIO tells its owner.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	/**
	 * Every event from the server, with its arguments as they came (a string payload as a String).
	 */
	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
