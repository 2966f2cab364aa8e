/*
 * Sends a JSON advertisement of this node's identity, bind address, destination and bundle service
 * types and ports as a UDP datagram to a configured unicast or multicast address at a fixed
 * period. initFromSettings checks the settings, opens the socket, builds the advert and then
 * schedules a daemon timer. It reads the identity and bind address, so setScampiID and
 * setBindAddress must come first. The timer fires from the start, but its task sends nothing until
 * startAnnouncing sets its active flag. pauseAnnouncing clears the flag again, while
 * stopAnnouncing cancels the timer and closes the socket.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import com.google.gson.Gson;

import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements an announcer that periodically sends out an
 * advertisement message containing the node's Scampi ID, its addresses
 * and the supported bundle services.
 */
public class FastPeerAnnouncer extends BaseAnnouncer implements Announcer {

	public static final String SETTING_PORT =
			"destinationPort";

	public static final String SETTING_ADDR =
			"destinationAddress";

	public static final String SETTING_PERIOD =
			"interval";

	public static final String SETTING_BUNDLE_SERVICE_TYPES =
			"bundleServiceTypes";

	public static final String SETTING_BUNDLE_SERVICE_PORTS =
			"bundleServicePorts";

	/**
	 * Destination port.
	 */
	private int dest_port = -1;

	/**
	 * Destination address as a String.
	 */
	private String dest_addr_str = null;

	/**
	 * Destination address.
	 */
	private InetAddress dest_addr = null;

	/**
	 * Socket for sending advertisements.
	 */
	private DatagramSocket socket = null;

	/**
	 * Sending period.
	 */
	private long period = 0;

	/**
	 * Advertisement as a Java object.
	 */
	private FastPeerAdvert advert = null;

	/**
	 * The timer that sends the advertisements.
	 */
	private Timer sending_timer = null;

	/**
	 * The task that sends the advertisements.
	 */
	private AnnouncerTask sending_task = null;

	/**
	 * A thin wrapper around the sending of advertisements.
	 */
	private class AnnouncerTask extends TimerTask {

		/**
		 * Read on every tick: while it is false the timer keeps firing but run returns without
		 * sending.
		 */
		public boolean active = false;

		/**
		 * These copy the announcer's socket, advert and destination, and setupTimer fills them in
		 * before the task is scheduled.
		 */
		public DatagramSocket socket = null;

		public FastPeerAdvert advert = null;

		private Gson gson = new Gson();

		public InetAddress dest_addr = null;

		public int dest_port = 0;

		FastPeerAnnouncer announcer = null;

		@Override
		public void run() {
			if (this.active == false)
				return;

			String payload;
			DatagramPacket p;

			// The sequence number is raised before serialising, so every packet carries a new
			// value, even one whose send then fails.
			this.advert.seq_no++;
			payload = gson.toJson(this.advert);

			p = new DatagramPacket(payload.getBytes(),
					payload.getBytes().length,
					this.dest_addr,
					this.dest_port);

			try {
				this.socket.send(p);
			} catch (IOException e) {
				Util.log_error("Announcer failed to send a packet ("
							   + e.getMessage()
							   + ").",
							   this);
				// A failed send ends the task for good: cancel stops further runs, and
				// startAnnouncing only sets the flag on this cancelled task, so sending resumes
				// only after a new initFromSettings.
				this.announcer.sendingFailed();
				this.active = false;
				this.cancel();

			}

		}

	} // end AnnouncerTask


	public void initFromSettings(Settings settings)
			throws SettingsException {

		super.initFromSettings(settings);

		// The port must lie in 1..65535; for example 0 or 70000 aborts initialisation before any
		// socket is opened.
		this.dest_port = settings.getIntSetting(SETTING_PORT);

		if (this.dest_port <= 0 || this.dest_port > 65535)
			throw new SettingsException("Invalid port number for announcer '"
									+ settings.getNamespace()
									+ "'. Expected 1..65535, got "
									+ this.dest_port
									+ ".");

		this.dest_addr_str = settings.getSetting(SETTING_ADDR);

		if (this.dest_addr_str == null)
			throw new SettingsException("No destination address specified for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'. Please add '"
									+ settings.getNamespace()
									+ "."
									+ SETTING_ADDR
									+ "' to your configuration.");

		try {
			this.dest_addr = InetAddress.getByName(this.dest_addr_str);
		} catch (UnknownHostException e) {
			throw new SettingsException("Failed to resolve destination address '"
									+ this.dest_addr_str
									+ "'.");
		}
	
		// Timer periods are in milliseconds, and the period is used as both the initial delay and
		// the interval, so the first advert goes out one period after initialisation at the
		// earliest.
		this.period = settings.getLongSetting(SETTING_PERIOD);

		if (this.period <= 0)
			throw new SettingsException("Invalid announcer period for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'. Expected "
									+ "a positive integer, found '"
									+ this.period
									+ "'.");

		// Socket creation errors of both kinds become one SettingsException naming the namespace.
		try {
			this.setupSocket(settings);
		} catch (SocketException e) {
			throw new SettingsException("Couldn't create socket for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'."
									 );
		} catch (IOException e) {
			throw new SettingsException("Couldn't create socket for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'."
									 );
		}

		// A failed advert build closes the socket opened above before the error propagates, so a
		// failed initialisation leaves no bound socket behind.
		try {
			this.setupAdvert(settings);
		} catch (SettingsException e) {
			this.socket.close();
			throw e;
		}
		// The timer comes last because the task copies references to the socket and advert, which
		// must exist by now.
		this.setupTimer();

	}

	/**
	 * Dereferences the identity and the bind address, so both must have been set; a null identity
	 * throws NullPointerException here.
	 */
	private void setupAdvert(Settings settings)
			throws SettingsException {

		String cl_types;
		String[] types;
		String cl_ports;
		String[] ports;
		int cl_port;

		this.advert = new FastPeerAdvert();
		this.advert.scampi_id =
				super.getScampiID().toString();

		this.advert.ip = super.getBindAddress().getHostAddress();
		this.advert.destination_ip = this.dest_addr.getHostAddress();

		/**
		 * Remove suffix if it exists (e.g. %eth1)
		 */
		int idx = this.advert.ip.indexOf("%");
		// idx > 0 strips a scope suffix, so "fe80::1%eth1" becomes "fe80::1", while an IPv4 text
		// has no '%' and is kept whole.
		if (idx > 0) {
			this.advert.ip = this.advert.ip.substring(0, idx);
		}

		cl_types = settings.getSetting(SETTING_BUNDLE_SERVICE_TYPES);

		if (cl_types == null)
			throw new SettingsException("No CL types to advertise for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'."
									+ "Please add '"
									+ settings.getNamespace()
									+ "."
									+ SETTING_BUNDLE_SERVICE_TYPES
									+ "' to your configuration.");

		// Both lists are comma separated and paired by position; types "tcp, udp" with ports
		// "7000,7001" give cl_types {tcp, udp} and cl_ports {7000, 7001} after trimming.
		types = cl_types.split(",");

		cl_ports = settings.getSetting(SETTING_BUNDLE_SERVICE_PORTS);

		if (cl_ports == null)
			throw new SettingsException("No CL ports to advertise for "
									+ "announcer '"
									+ settings.getNamespace()
									+ "'."
									+ "Please add '"
									+ settings.getNamespace()
									+ "."
									+ SETTING_BUNDLE_SERVICE_PORTS
									+ "' to your configuration.");
		ports = cl_ports.split(",");

		// Counts come from split, which drops trailing empty strings, so "7000,7001," still counts
		// as two ports.
		if (types.length != ports.length)
			throw new SettingsException("Number of elements for '"
									+ SETTING_BUNDLE_SERVICE_TYPES
									+ "' and '"
									+ SETTING_BUNDLE_SERVICE_PORTS
									+ "' must match. "
									+ "Found "
									+ types.length
									+ " vs "
									+ ports.length
									+ ".");


		this.advert.cl_ports = new int[types.length];
		this.advert.cl_types = new String[types.length];

		for (int i = 0; i < types.length; ++i) {

			String type = types[i].trim();
			String port = ports[i].trim();

			try {
				cl_port = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new SettingsException("Invalid "
											+ SETTING_BUNDLE_SERVICE_PORTS
											+ " element value for '"
											+ settings.getNamespace()
											+ "'. Expected an integer, "
											+ "found '"
											+ port
											+ "'");
			}

			if (cl_port <= 0 || cl_port > 65535)
				throw new SettingsException("Invalid "
											+ SETTING_BUNDLE_SERVICE_PORTS
											+ " element value for '"
											+ settings.getNamespace()
											+ "'. Expected 1..65535, "
											+ "found '"
											+ cl_port
											+ "'");

			this.advert.cl_types[i] = type;
			this.advert.cl_ports[i] = cl_port;
		}

		Random rng = new Random();
		// A new random disc_id is drawn on each initialisation; FastPeerDiscoverer treats a
		// changed disc_id for a known identity as a reboot of that node.
		this.advert.disc_id = rng.nextLong();

	}

	/**
	 * Sets the socket for sending announcements.
	 */
	private void setupSocket(Settings settings)
			throws SettingsException, SocketException, IOException {

		// A null bind address fails both instanceof tests, so it is rejected for either
		// destination family before any socket is opened.
		InetAddress bind_addr = super.getBindAddress();

		if (this.dest_addr instanceof Inet6Address
				&& !(bind_addr instanceof Inet6Address))
			throw new SettingsException("Bind address is not same "
										+ "type as destination address.");

		if (this.dest_addr instanceof Inet4Address
				&& !(bind_addr instanceof Inet4Address))
			throw new SettingsException("Bind address is not same "
										+ "type as destination address.");

		// A temporary unbound socket picks a free ephemeral port number, which is then reused as
		// the local port of the socket bound to the bind address.
		DatagramSocket sock = new DatagramSocket();
		int local_port = sock.getLocalPort();
		sock.close();

		Util.log_debug("Binding to " + bind_addr.getHostAddress(), this);

		// The multicast socket is only used to send, so it joins no group.
		if (this.dest_addr.isMulticastAddress()) {
			sock = new MulticastSocket(new InetSocketAddress(bind_addr,
															 local_port));
		} else
			sock = new DatagramSocket(local_port, bind_addr);

		this.socket = sock;

	}

	private void setupTimer() {

		this.sending_task = new AnnouncerTask();
		this.sending_task.active = false;
		this.sending_task.announcer = this;
		this.sending_task.dest_addr = this.dest_addr;
		this.sending_task.dest_port = this.dest_port;
		this.sending_task.socket = this.socket;
		this.sending_task.advert = this.advert;

		this.sending_timer = new Timer("FastPeerAnnouncer", true);
		this.sending_timer.scheduleAtFixedRate(this.sending_task,
				this.period,
				this.period);

	}

	private void sendingFailed() {
	}

	/**
	 * Only raises the flag; the timer is already running, so the next tick after this call sends.
	 */
	public void startAnnouncing() {
		this.sending_task.active = true;
	}

	/**
	 * Cancelling the timer and closing the socket is final. startAnnouncing cannot bring them
	 * back, and only a new initFromSettings builds a new timer and socket.
	 */
	public void stopAnnouncing() {
		this.sending_task.active = false;
		this.sending_task.cancel();
		this.sending_timer.cancel();
		this.socket.close();
	}

	/**
	 * Keeps the timer and socket, so startAnnouncing can resume sending.
	 */
	public void pauseAnnouncing() {
		this.sending_task.active = false;
	}

}
