/*
 * Stand-in for io.socket.IOAcknowledge of the old socket.io-java-client, which no registry
 * serves. CoreService only passes it on; events from the server come with none (null).
 */
package io.socket;

/**
 * This stub is empty, while the library's IOAcknowledge declares ack(Object... args).
 */
public interface IOAcknowledge {
}
