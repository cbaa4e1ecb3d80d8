/*
 * Stand-in for the app's server, which can't be had: a socket.io server on this machine, on the
 * served netty-socketio. It answers login for the keys that it accepts, prints each event that a
 * client emits, and pushes each line typed on its standard input as EVENT PAYLOAD.
 */
package appserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.EventInterceptor;
import com.corundumstudio.socketio.transport.NamespaceClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AppServer {
	private final SocketIOServer server;

	public AppServer(int port, final Collection<String> keys) {
		Configuration config = new Configuration();
		config.setHostname("localhost");
		config.setPort(port);
		server = new SocketIOServer(config);
		server.addEventInterceptor(new EventInterceptor() {
			@Override
			public void onEvent(NamespaceClient client, String event, List<Object> args,
					AckRequest ack) {
				System.out.println("server got " + event + " " + args);
			}
		});
		server.addEventListener("login", Map.class, new DataListener<Map>() {
			@Override
			public void onData(SocketIOClient client, Map login, AckRequest ack) {
				String message = keys.contains(login.get("key")) ? "global.success"
						: "global.key.invalid";
				client.sendEvent("loginCallBack", "{\"message\":\"" + message + "\"}");
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Pushes the event to every connected client, the payload as a string.
	 */
	public void push(String event, String payload) {
		server.getBroadcastOperations().sendEvent(event, payload);
	}

	/**
	 * Arguments: PORT KEY...; runs until its standard input ends.
	 */
	public static void main(String[] args) throws IOException {
		AppServer appServer = new AppServer(Integer.parseInt(args[0]),
				Arrays.asList(args).subList(1, args.length));
		appServer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split(" ", 2);
			if (parts.length == 2) {
				appServer.push(parts[0], parts[1]);
			}
		}
		appServer.stop();
	}
}
