package fi.sylevik.netlab.net;

import java.net.Socket;

/**
 * Receives the sockets a ServerSocketThread accepts, and its errors.
 */
public interface ServerSocketListener {

	public void newSocket(Socket s);

	/**
	 * ServerSocketThread always passes fatal as true and stops accepting after the call.
	 */
	public void error(String error, boolean fatal);
}
