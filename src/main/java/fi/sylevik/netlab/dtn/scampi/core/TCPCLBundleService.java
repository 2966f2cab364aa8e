package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.NeighborFoundEvent;
import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * BundleService for receiving TCPCL connections from other peers.
 * Provides available TCPCLBundleLink links for new TCPCL connections. 
 *
 */
public class TCPCLBundleService extends BundleService implements ServerSocketListener {

	public  static final String SETTING_PORT			= "port";
	public  static final String SETTING_INTERFACE		= "interface";
	public  static final int DEFAULT_PORT	            = 6688;
	public  static final String TYPE					= "tcpcl";

	/**
	 * ServerSocketThread handling server socket.
	 */
	private ServerSocketThread server	= null;
	
	/**
	 * Port number for the server
	 */
	private int port					= -1;
	
	@Override
	public void initFromSettings(Settings settings) throws SettingsException {
		// Read port setting from settings
		String sPort = settings.getSetting(SETTING_PORT);
		// If the port setting is absent, 6688 is used. If present, it must parse as an integer and
		// be greater than zero.
		int port = DEFAULT_PORT;
		if (sPort != null) {
			try {
				port = Integer.parseInt(sPort);
			} catch (NumberFormatException e) {
				throw new SettingsException("Malformed '" + SETTING_PORT + "' setting. Expected positive integer, got '" + sPort + "'.");
			}
			if (port <= 0) {
				throw new SettingsException("Malformed '" + SETTING_PORT + "' setting. Must be positive value, got " + port);
			}
		}
		this.port = port;
		
		Util.log_verbose("Creating server socket on port " + port + " on " + super.getBindAddress().getHostAddress() + ".", this);

		// Setup the ServerSocketThread
		server = new ServerSocketThread(port, super.getBindAddress());
		server.addListener(this);
	}

	@Override
	public void start() {
		Util.log_verbose("Starting TCPCLBundleService", this);
		// Daemon thread, so the listening socket does not keep the JVM running.
		Thread t = new Thread(server, "TCPCL Server");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void stop() {
		Util.log_verbose("Stopping TCPCLBundleService", this);
		server.stop();
	}

	@Override
	public String toString() {
		return "TCPCL Server, port: " + port + ", if: " + super.getBindAddress().getHostAddress() + ".";
	}

	/**
	 * Each accepted socket becomes a new neighbor with a link of its own.
	 */
	public void newSocket(Socket s) {
		Util.log_verbose("Got a new client.", this);
		
		// Open streams
		InputStream in = null;
		OutputStream out = null;
		try {
			in = s.getInputStream();
			out = s.getOutputStream();
		} catch (IOException e) {
			// On failure the client is dropped and nothing is registered.
			Util.log_error("Failed to open streams to client (" + e.getMessage() + ").", this);
			try { s.close(); } catch (IOException x) { }
			return;
		} 
		
		Core core = super.getCore();

		// After connection established we don't know who the client is. It is
		// always OpportunisticNeighbor here.
		OpportunisticNeighbor n = new OpportunisticNeighbor();
		
		// Create a new BundleLink to the client
		TCPCLBundleLink link = new TCPCLBundleLink(core, n, in, out);
		
		// Attach the link to our contact
		n.addLink(link);
		
		// The new neighbor is here
		NeighborFoundEvent e = (NeighborFoundEvent) super.getCore().getEventCache().getObject(NeighborFoundEvent.class, 1000);
		e.setCore(super.getCore());
		e.setNeighbor(n);
		// No discoverer, because the peer connected to us.
		e.setDiscoverer(null);
		// The event is queued before the link's thread starts.
		super.getCore().enqueueEvent(e);
		
		// Start the link.
		link.start();
	}

	public void error(String error, boolean fatal) {
		Util.log_error(error, this);
	}

}
