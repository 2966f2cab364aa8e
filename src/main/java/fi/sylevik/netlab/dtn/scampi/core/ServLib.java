/*
 * Runs the local API server. start launches a daemon ServerSocketThread on listenPort. Each
 * accepted socket gets a 5-second read timeout and its own APIClientHandler running on a daemon
 * thread. Handlers call back into the client* methods, which forward requests to the single
 * registered ServLibListener when one is set. The accept thread and handler threads share the
 * clients collection, so adds, removals and snapshots all happen while holding its lock.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class ServLib implements ServerSocketListener
{
	public static final int DEFAULT_API_PORT = 7744;

	public static final String PORT_SETTING = "port";

	public static final String TMP_DIR_SETTING = "tmpDir";

	private int listenPort = DEFAULT_API_PORT;

	private ServerSocketThread sst = null;

	/**
	 * Milliseconds, applied through Socket.setSoTimeout to every accepted API socket.
	 */
	private int SO_TIMEOUT = 5000;

	private int clientID = 0;

	private Collection<APIClientHandler> clients = new ArrayList<APIClientHandler>(100);

	private ServLibListener listener;

	private String SCAMPI_ID = null;

	private String name = null;

	public ServLib(String ScampiID) {
		SCAMPI_ID = ScampiID;
	}

	public ServLib(String ScampiID, int port) {
		this(ScampiID);
		listenPort = port;
		
	}

	public Collection<APIClientHandler> getClients()
	{
		Collection<APIClientHandler> c = new LinkedList<APIClientHandler>();

		synchronized (clients)
		{
			for (APIClientHandler a : clients)
				c.add(a);
		}

		return c;
	}

	/**
	 * Replaces any earlier listener, since only one is kept. Callbacks that arrive while none is
	 * set are dropped.
	 */
	public void addListener(ServLibListener listener) { this.listener = listener; }

	/**
	 * Must run before start to take effect, because start reads listenPort when it creates the
	 * server thread. A non-numeric value leaves port at the default, and zero or negative values
	 * are reset; for example, '-5' logs an error and falls back to 7744.
	 */
	public void initFromSettings(Settings settings)
	{
		name = settings.getNamespace();

		String portStr = settings.getSetting(PORT_SETTING);
		int port = DEFAULT_API_PORT;

		if (portStr != null)
		{
			try { port = Integer.parseInt(portStr); }
			catch (NumberFormatException e)
			{
				Util.log_error("Invalid value for parameter '" +
						settings.getNamespace() + "." + PORT_SETTING + "' (" +
						portStr + "), expected an integer. Using the default (" +
						DEFAULT_API_PORT + ").", this);
			}

			if (port <= 0)
			{
				Util.log_error("Invalid value for parameter '" +
						settings.getNamespace() + "." + PORT_SETTING + "' (" +
						port + "), expected a positive value. Using the default (" +
						DEFAULT_API_PORT + ").", this);
				port = DEFAULT_API_PORT;
			}
		}

		listenPort = port;
	}

	public void start()
	{
		sst = new ServerSocketThread(listenPort);
		sst.addListener(this);
		Thread t = new Thread(sst, "ServLib");
		// Daemon threads do not keep the JVM running once all non-daemon threads have ended.
		t.setDaemon(true);
		t.start();
	}

	public void clientSeek(APIClientHandler handler, String service)
	{
		Util.log_verbose("clientSeek() clientID=" + clientID + ", service=" + service, this);

		if (listener != null)
			listener.seekService(handler, service);
	}

	public void clientDiscoveryRegistration(APIClientHandler handler)
	{
		if (listener != null)
			listener.clientDiscoveryRegistration(handler);
	}

	public void clientSendMessage(APIClientHandler handler, String service,
									 byte[] data)
	{
		Util.log_verbose("clientSendMessage(), service: " + service, this);
		if (listener != null)
			listener.sendMessage(handler, service, data);
	}

	public void clientOpenStream(int clientID, int streamID)
	{
		Util.log_verbose("clientOpenStream() clientID=" + clientID + ", streamID=" + streamID, this);
	}

	public void clientPublish(APIClientHandler handler, SCAMPIMessageInternal message, String service)
	{
		if (listener != null)
			listener.publishReceived(service, message);
	}

	public void clientDead(APIClientHandler handler)
	{
		synchronized (clients)
		{
			// Removes the handler while holding the lock, then notifies the listener after
			// releasing it, so listener code never runs while clients is locked.
			if (clients.remove(handler))
			{
				Util.log_debug("Removed client handler.", this);
			}
			else
			{
				Util.log_normal("Trying to remove non-existent client handler. Something is bugged.", this);
			}
		}

		if (listener != null)
			listener.clientDisconnected(handler);
	}

	public String toString()
	{
		return (name + " - ServLib, port: " + listenPort + ", client count: " + clients.size());
	}

	public void newSocket(Socket s)
	{
		APIClientHandler client = null;

		// A failure to set the timeout is only logged, and the client is still served.
		try { s.setSoTimeout(SO_TIMEOUT); }
		catch (SocketException e)
		{
			Util.log_normal("Failed to set socket timeout for API client.", this);
		}

		try {
			client = new APIClientHandler(s.getInputStream(), s.getOutputStream(),
										  this, SCAMPI_ID);
		}
		catch (IOException e)
		{
			Util.log_verbose("Failed to create handler for API client (" +
					e.getMessage() + ")", this);
			// If the socket's streams cannot be obtained, the socket is closed and never added to
			// clients.
			try { s.close(); } catch (IOException x) { }
			return;
		}

		// The handler is registered before its thread starts, so a clientDead call from that
		// thread finds it in the collection.
		synchronized (clients)
		{
			clients.add(client);
		}

		Thread t = new Thread(client, "APIClientHandler");
		t.setDaemon(true);
		t.start();
	}

	public void error(String error, boolean fatal)
	{
		Util.log_verbose("Client error: " + error, this);
	}
}
