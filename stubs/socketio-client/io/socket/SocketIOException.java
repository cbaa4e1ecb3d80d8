/*
 * Stand-in for io.socket.SocketIOException of the old socket.io-java-client, which no registry
 * serves: a connection that could not be made.
 */
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}
}
