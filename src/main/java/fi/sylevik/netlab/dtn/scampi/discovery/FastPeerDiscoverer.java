/*
 * Receives JSON adverts from FastPeerAnnouncer over a unicast or multicast UDP address, keeps a
 * map from each sender's Scampi ID to a neighbour record, and tells listeners when neighbours are
 * found or lost. initFromSettings opens the socket, schedules the delete timer and starts a daemon
 * receive thread, which waits until startDiscovering sets the active flag. The receive thread and
 * the delete timer share the map under its own lock. Each advert marks its neighbour fresh, and
 * each delete pass drops neighbours left unmarked since the previous pass and clears the mark on
 * the rest. A silent neighbour is therefore lost one to two periods after its last advert.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements a discoverer that receives advertisement messages
 * from FastPeerAnnouncer instances, that may be located on the same node or
 * on different nodes.
 */
public class FastPeerDiscoverer extends GenericDiscoverer implements Runnable {


	public static final String SETTING_ADDRESS =
			"address";

	public static final String SETTING_PORT =
			"port";

	/**
	 * The delete pass interval in milliseconds, which also sets how long a silent neighbour is
	 * kept.
	 */
	public static final String SETTING_DELETE_PERIOD =
			"period";

	public static final String SETTING_BIND_INTERFACE =
			"interface";

	public static final String SETTING_BUFFER_SIZE =
			"recvBufferSize";

	/**
	 * The length of the socket timeout in ms.
	 */
	private static int SO_TIMEOUT = 3000;

	/**
	 * Boolean to indicate whether the discoverer is actively listening
	 * for announcements.
	 */
	private boolean active = false;

	/**
	 * The size of the buffer used to receive the incoming data.
	 */
	private int recv_buff_len = 65507;

	/**
	 * The socket for receiving advertisements.
	 */
	private DatagramSocket socket = null;

	/**
	 * Period for deleting neighbors.
	 */
	private long delete_timer_period = -1;

	/**
	 * Address for listening to advertisements.
	 */
	private InetAddress addr = null;

	/**
	 * Port for listening for advertisements.
	 */
	private int port = -1;

	/**
	 * A hash map that is used to keep track of the active neighbors for
	 * this discoverer.
	 */
	private LinkedHashMap<String, FastPeerNeighbor> discovery_list =
			new LinkedHashMap<String, FastPeerNeighbor>();

	/**
	 * A timer that is used to delete neighbor entries.
	 */
	private Timer delete_timer = null;

	/**
	 * The task that is used to delete neighbor entries.
	 */
	private DeleteTask delete_task = null;

	/**
	 * Class that implements the neighbor deleting.
	 */
	private class DeleteTask extends TimerTask {

		public LinkedHashMap<String, FastPeerNeighbor> discovery_list = null;

		public FastPeerDiscoverer discoverer = null;

		/**
		 * setupDeleteTask also sets this true, so passes run from initialisation, on an empty map
		 * until discovery starts.
		 */
		public boolean active = true;

		@Override
		public void run() {

			if (this.active == false)
				return;

			synchronized (this.discovery_list) {

				// Keys are collected first and removed after the loop, because removing through
				// the map while iterating its key set would throw ConcurrentModificationException.
				LinkedList<String> remove_list = new LinkedList<String>();

				for (String key : this.discovery_list.keySet()) {

					FastPeerNeighbor n = this.discovery_list.get(key);

					if (n.isFresh() == false)
						remove_list.add(key);
					else
						n.setFresh(false);
				}

				for (String key : remove_list) {

					FastPeerNeighbor n = this.discovery_list.remove(key);

					// Listeners hear of each loss while the map lock is still held, in the map's
					// insertion order.
					this.discoverer.listeners_lost(n);

				}

			}

		}

	} // end class DeleteTask

	@Override
	public void initFromSettings(Settings settings)
			throws SettingsException {

		super.initFromSettings(settings);

		this.delete_timer_period =
				settings.getLongSetting(SETTING_DELETE_PERIOD);

		if (this.delete_timer_period <= 0)
			throw new SettingsException("Invalid delete timer period. "
									+ "Expected positive integer, found "
									+ this.delete_timer_period
									+ ".");

		String addressStr = settings.getSetting(SETTING_ADDRESS);

		if (addressStr == null)
			throw new SettingsException("Missing address for a discoverer. "
									+ "Please add '"
									+ settings.getNamespace()
									+ "."
									+ SETTING_ADDRESS
									+ "'.");

		InetAddress addr = null;

		try {
			addr = InetAddress.getByName(addressStr);
		} catch (UnknownHostException e) {
			throw new SettingsException("Invalid address '"
									+ addressStr
									+ "' for discoverer '"
									+ settings.getNamespace()
									+ "'.");
		}

		this.addr = addr;

		this.port = settings.getIntSetting(SETTING_PORT);

		if (this.port <= 0 || this.port > 65535)
			throw new SettingsException("Invalid port for discoverer '"
									+ settings.getNamespace()
									+ "'. Expected 1..65535, found "
									+ this.port
									+ ".");

		// The socket and delete task must exist before the thread starts, since run reads the
		// socket and the start, pause and stop methods touch delete_task.
		this.setupSocket();
		this.setupDeleteTask();

		// The daemon thread starts with active false, so it goes straight to waiting.
		Thread t = new Thread(this, "FastPeerDiscoverer");
		t.setDaemon(true);

		t.start();

	}

	private void setupSocket()
			throws SettingsException {

		InetAddress bind_addr = super.getBindAddress();

		Util.log_debug("Setting up socket. Bind address: "
						+ bind_addr.getHostAddress()
						+ ".", this);

		if (this.addr instanceof Inet6Address
				&& !(bind_addr instanceof Inet6Address))
			throw new SettingsException("Bind address is not same "
										+ "type as destination address.");

		if (this.addr instanceof Inet4Address
				&& !(bind_addr instanceof Inet4Address))
			throw new SettingsException("Bind address is not same "
										+ "type as destination address.");


		NetworkInterface net_if = null;

		if (bind_addr != null) {

			try {
				// The listening interface is the one that owns the bind address; an address owned
				// by no local interface aborts setup.
				net_if = NetworkInterface.getByInetAddress(bind_addr);
			} catch (SocketException e) {
				throw new SettingsException("Couldn't find interface '"
										+ bind_addr.getHostAddress()
										+ "'.");
			}

			if (net_if == null)
				throw new SettingsException("Couldn't find interface '"
										+ bind_addr.getHostAddress()
										+ "'.");


		}

		Util.log_debug("Interface: " + net_if.getDisplayName(), this);

		if (this.addr.isMulticastAddress() == false) {

			try {
				this.socket = new DatagramSocket(this.port, bind_addr);
			} catch (IOException e) {
				throw new SettingsException("Failed to create socket ("
											+ e.getMessage()
											+ ").");
			}

		} else {

			MulticastSocket mcsock = null;
			try {

				Util.log_verbose("Creating multicast socket on port "
								+ this.port
								+ ", address "
						+ bind_addr.getHostAddress()
						+ ".", this);

				// The multicast socket binds the port on all local addresses and joins the group
				// only on the bind address's interface; handleData still drops adverts that name a
				// different destination.
				mcsock = new MulticastSocket(this.port);
				mcsock.joinGroup(new InetSocketAddress(this.addr, this.port),
						net_if);

				Util.log_verbose("Joining multicast group '"
						+ this.addr.getHostAddress()
						+ "' on interface '"
						+ net_if.getDisplayName()
						+ "'.",
						this);

				this.socket = mcsock;

			} catch (IOException e) {
				// Closing on failure releases the port if the join failed after the bind.
				if (mcsock != null)
					mcsock.close();
				throw new SettingsException("Failed to create socket ("
											+ e.getMessage()
											+ ").");
			}

		}

		try {
			// The 3000 ms timeout makes receive return regularly, so the loop reads the active
			// flag again at least every three seconds, even without traffic.
			this.socket.setSoTimeout(SO_TIMEOUT);
		} catch (SocketException e) {
			this.socket.close();
			throw new SettingsException("Failed to set socket timeout ("
										+ e.getMessage()
										+ ").");
		}

	}

	@Override
	public void run() {

		// One buffer of 65507 bytes, the largest UDP payload over IPv4, is reused for every
		// packet; handleData decodes it before the next receive overwrites it.
		byte[] buffer = new byte[this.recv_buff_len];
		DatagramPacket p_in = new DatagramPacket(buffer, buffer.length);

		while (true) {

			if (this.active == true) {

				// A new packet each time restores the full buffer length, because receive shrinks
				// a packet's length to the size of the last datagram.
				p_in = new DatagramPacket(buffer, buffer.length);

				try {
					this.socket.receive(p_in);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					Util.log_error("Failed to read from socket ("
								   + e.getMessage()
								   + ").",
								   this);
					// Any other read error, including the one receive raises when stopDiscovering
					// closes the socket, stops discovery and ends the thread.
					stopDiscovering();
					return;

				}

				handleData(buffer, 0, p_in.getLength());

			} else {

				// A stopped discoverer has closed its socket, and its thread ends here.
				if (this.socket.isClosed())
					return;

				// The thread sleeps here until startDiscovering, pauseDiscovering or
				// stopDiscovering wakes it. The flag is read again under the lock, so a start
				// that came since the check above is not missed.
				synchronized (this) {
					try {
						if (this.active == false)
							this.wait();
					} catch (InterruptedException e) {
						;
					}
				}
			}
		}


	}

	private void setupDeleteTask() {

		this.delete_task = new DeleteTask();
		this.delete_task.discoverer = this;
		this.delete_task.discovery_list = this.discovery_list;
		this.delete_task.active = true;
		this.delete_timer = new Timer("FastPeerDiscoverer - delete", true);

		this.delete_timer.scheduleAtFixedRate(this.delete_task,
				this.delete_timer_period,
				this.delete_timer_period);

	}

	private void handleData(byte[] buffer,
			int offset,
			int len) {

		if (len <= 0 || offset < 0 || offset + len > buffer.length)
			return;

		String payload;


		payload = new String(buffer, offset, len);

		Gson gson = new Gson();
		FastPeerAdvert ad = null;

		try {
			ad = gson.fromJson(payload, FastPeerAdvert.class);
		} catch (JsonSyntaxException e) {
			Util.log_verbose("Received malformed JSON: "
							+ payload
							+ ".",
							this);
			return;
		} catch (Exception e) {
			Util.log_verbose("Received malformed JSON: "
							+ payload
							+ ".",
							this);
			return;
		}
		
		if (ad == null
				|| ad.scampi_id == null
				|| ad.destination_ip == null) {
			Util.log_verbose("Received incomplete advertisement: "
							+ payload
							+ ".",
							this);
			return;
		}

		InetAddress dest = null;
		
		try {
			dest = InetAddress.getByName(ad.destination_ip);
		} catch (UnknownHostException e) {
			Util.log_verbose("Failed to resolve "
							+ ad.destination_ip
							+ ".",
							this);
			return;
		}
		
		// Only adverts whose destination_ip resolves to the address this discoverer listens on
		// count; for example, an advert for another group sent to the same port is ignored.
		if (dest.equals(this.addr) == false)
			return;
		
		// Adverts carrying this node's own identity, such as multicast loopback, are ignored; the
		// identity must be set before adverts arrive.
		if (ad.scampi_id.equals(super.getScampiID().toString()))
			return;
		
		FastPeerNeighbor n = null;

		// A known neighbour is marked fresh under the same lock, so a delete pass cannot drop it
		// between the lookup and the update.
		synchronized (this.discovery_list) {
			n = this.discovery_list.get(ad.scampi_id);
			if (n != null)
				n.setFresh(true);
		}

		if (n == null) {

			Util.log_verbose("New neighbor '"
							+ ad.scampi_id
							+ "', ip: '"
							+ ad.ip
							+ "'. Bind address: "
							+ super.getBindAddress().getHostAddress()
							+ ".",
							this);
			// A new neighbour is built outside the lock, added under it, and announced to
			// listeners after the lock is released.
			n = new FastPeerNeighbor();
			n.setAdvert(ad);
			n.setFresh(true);
			n.setBindAddress(super.getBindAddress());
			n.setTieBreaking(this.addr.isMulticastAddress());

			synchronized (this.discovery_list) {
				this.discovery_list.put(ad.scampi_id, n);
			}

			super.listeners_found(n);

		} else {

			// A changed disc_id means the sender re-initialised its announcer. Listeners get a
			// loss and then a find of the same record, which still holds the old advert until the
			// next line replaces it.
			if (ad.disc_id != n.getAdvert().disc_id) {
				Util.log_debug("Detected possible reboot of node '"
								+ ad.scampi_id
								+ "'.",
								this);
				
				this.listeners_lost(n);
				this.listeners_found(n);
			}
			
			n.setAdvert(ad);

		}

		n.setFresh(true);


	}

	@Override
	public void startDiscovering() {

		// Both flags are set before notifyAll, so the woken thread sees active true and delete
		// passes resume.
		this.active = true;
		this.delete_task.active = true;

		synchronized (this) {
			this.notifyAll();
		}

	}

	@Override
	public void stopDiscovering() {

		this.active = false;
		this.delete_task.active = false;
		// Stopping cancels the delete timer and frees the socket for good, so the address can be
		// bound again. Pausing only clears the flags.
		this.delete_task.cancel();
		this.delete_timer.cancel();
		this.socket.close();

		// The notify wakes a waiting thread, which finds the socket closed and returns; a thread
		// blocked in receive ends through the IOException path instead.
		synchronized (this) {
			this.notifyAll();
		}

	}

	@Override
	public void pauseDiscovering() {

		// The socket stays open; a receive already under way may still deliver and handle one
		// packet before the thread goes back to waiting.
		this.active = false;
		this.delete_task.active = false;
		synchronized (this) {
			this.notifyAll();
		}

	}

	@Override
	public String toString() {
		return this.getName() + " - " + this.getClass().getSimpleName() + ", "
				+ "active: " + active;
	}

}
