package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a TCP port and hands every accepted socket to its listeners. The socket is bound
 * when the object is made, so the port is open once the constructor returns; a failure to bind
 * is reported to the listeners as a fatal error when run() starts.
 */
public class ServerSocketThread implements Runnable {

	private ServerSocket server = null;
	private String bind_error = null;
	private volatile boolean stopped = false;
	/**
	 * Copy-on-write, so listeners can be added from another thread while run() is walking the
	 * list.
	 */
	private List<ServerSocketListener> listeners = new CopyOnWriteArrayList<ServerSocketListener>();

	public ServerSocketThread(int port) {
		this(port, null);
	}

	public ServerSocketThread(int port, InetAddress bind) {
		try {
			server = new ServerSocket();
			// Reuse has to be set before bind to take effect; it lets a restarted listener bind a
			// port whose old connections are still closing.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(bind, port));
		} catch (IOException e) {
			// The failure is kept rather than thrown, so the constructor always returns; run()
			// reports it and exits without accepting.
			bind_error = "Failed to listen on port " + port + " (" + e.getMessage() + ")";
		}
	}

	public void addListener(ServerSocketListener listener) {
		listeners.add(listener);
	}

	public void run() {
		if (bind_error != null) {
			error(bind_error, true);
			return;
		}
		while (!stopped) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				// Closing the socket in stop() also ends accept() with an exception; stopped tells
				// that apart from a real failure, so only a real failure is reported.
				if (!stopped)
					error("Accept failed (" + e.getMessage() + ")", true);
				return;
			}
			// Every listener gets the same socket, called on this thread, so a slow newSocket
			// delays the next accept.
			for (ServerSocketListener l : listeners)
				l.newSocket(s);
		}
	}

	public void stop() {
		stopped = true;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) { }
	}

	private void error(String message, boolean fatal) {
		for (ServerSocketListener l : listeners)
			l.error(message, fatal);
	}
}
