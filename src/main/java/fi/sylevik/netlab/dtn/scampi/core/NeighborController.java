package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleReceivedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedPeerDiscoveryListEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ReceivedPeerLocationEvent;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.dtn.scampi.plugin.NeighborControllerListener;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The neighbor controller is used to handle peer-to-peer communication. It
 * reacts only to control bundles and does not send or receive data bundles.
 * Examples of control related information is peer location and meta information
 * about bundles that peers currently have.
 */
public class NeighborController {

	/** The control message type ID for location updates. */
	public static final int MSG_TYPE_LOCATION = 1;

	/** The control message type ID for content vector messages. */
	public static final int MSG_TYPE_CONTENT_VECTOR = 2;

	/** The control message type ID for bundle request messages. */
	public static final int MSG_TYPE_BUNDLE_REQUEST = 3;

	/** The control message type ID for discovered neighbors. */
	public static final int MSG_TYPE_DISCOVERY = 4;

	/** The content descriptor for a data size expressed as a long. */
	public static final int CONTENT_DESCRIPTOR_SIZE = 0;

	/** The content descriptor for floating content. */
	public static final int CONTENT_DESCRIPTOR_FLOATING = 1;

	long loc_time = -1;

	double loc_lon = 0;

	double loc_lat = 0;

	double loc_error = -1;

	double loc_elevation = 0;

	private List<NeighborControllerListener> listeners = new LinkedList<NeighborControllerListener>();

	private SCAMPINeighbor neighbor = null;

	private Core core = null;

	private Random rng = new Random();

	public NeighborController(Core core) {
		this.core = core;
	}

	/**
	 * Processes a received control bundle by reacting to each control message
	 * in the bundle's payload.
	 * 
	 * @param bundle
	 *            the received control bundle
	 */
	public void receivedControlBundle(CoreBundle bundle) {
		InputStream in = bundle.getPayloadInputStream();
		// Each message is a 4-byte type, a 4-byte length and then that many bytes. Failing to read
		// the type is taken as the end of the payload, even when it happens part way through the
		// field.
		while (true) {
			int type = -1;
			try {
				type = (int) Util.read4Bytes(in);
			} catch (IOException e) {
				// The end of the bundle payload was reached.
				break;
			}
			try {
				int len = (int) Util.read4Bytes(in);
				// An empty message is skipped without calling any handler, whatever its type.
				if (len == 0)
					continue;
				byte[] data = readMessage(in, len);
				if (type == MSG_TYPE_LOCATION) {
					handleLocationMsg(data);
				} else if (type == MSG_TYPE_CONTENT_VECTOR) {
					handleContentVectorMsg(data);
				} else if (type == MSG_TYPE_BUNDLE_REQUEST) {
					handleBundleRequestMsg(data);
				} else if (type == MSG_TYPE_DISCOVERY) {
					handleDiscoveryMsg(data);
				} else {
					Util
							.log_verbose("Unknown control message type '"
									+ type + "'. Ignoring.", this);
				}
			} catch (Exception e) {
				// Any failure stops processing of the rest of the bundle. Messages handled earlier
				// keep their effects.
				Util.log_error("Malformed control bundle. (" + e.getMessage()
						+ ")", this);
				break;
			}
		}
	}

	/**
	 * Reads exactly len bytes or throws. The buffer is capped at 4096 so a large declared length
	 * does not allocate it all up front. For example, len 10000 is read as 4096, 4096 and 1808
	 * bytes, and a short stream read just loops.
	 */
	private static byte[] readMessage(InputStream in, int len)
			throws IOException {
		// The length comes from an unsigned 4-byte field cast to int, so values with the high bit
		// set arrive here negative.
		if (len < 0)
			throw new IOException("Invalid control message length.");
		int chunk = Math.min(len, 4096);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				throw new IOException("Unexpected end of control bundle.");
			bout.write(buf, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}

	@SuppressWarnings("unused")
	private void handleBundleRequestMsg(byte[] data) {
	}

	private void handleContentVectorMsg(byte[] data) {
		// Each entry is a 20-byte bundle ID, a 4-byte total descriptor length, then descriptors of
		// 4-byte type, 4-byte length and data. Trailing bytes shorter than an ID are ignored.
		for (int i = 0; (i + 20) <= data.length;) {
			byte[] ID = new byte[20];
			System.arraycopy(data, i, ID, 0, 20);
			i += 20;
			int total_desc_len = (int) Util.read4Bytes(data, i);
			i += 4;
			if (total_desc_len < 0) {
				Util.log_error("Malformed content vector message.", this);
				return;
			}
			boolean size_desc = false;
			long size = -1;
			boolean float_desc = false;
			double float_P_lon = -1;
			double float_P_lat = -1;
			int float_r_m = -1;
			int float_a_m = -1;
			int desc_offset = 0;
			while (desc_offset < total_desc_len) {

				int desc_type = (int) Util.read4Bytes(data, i + desc_offset);
				desc_offset += 4;

				int desc_len = (int) Util.read4Bytes(data, i + desc_offset);
				desc_offset += 4;
				// The sum is done in long so a huge desc_len cannot wrap past the array bounds. On
				// failure the whole message is abandoned by returning, not throwing, so later
				// messages in the bundle are still read.
				if (desc_len < 0
						|| (long) data.length < (long) i + desc_offset + desc_len) {
					Util.log_error("Malformed content vector message.", this);
					return;
				}
				byte[] desc_data = new byte[desc_len];
				System.arraycopy(data, i + desc_offset, desc_data, 0, desc_len);
				desc_offset += desc_len;

				if (desc_type == CONTENT_DESCRIPTOR_SIZE) {
					if (desc_data.length == 8) {
						size = Util.read8Bytes(desc_data, 0);
						size_desc = true;
						continue;
					}
					Util.log_error("Malformed size descriptor.", this);
				} else if (desc_type == CONTENT_DESCRIPTOR_FLOATING) {
					// 24 bytes: longitude and latitude doubles at 0 and 8, then two 4-byte ints at
					// 16 and 20.
					if (desc_data.length == 24) {
						float_P_lon = Double.longBitsToDouble(Util.read8Bytes(
								desc_data, 0));
						float_P_lat = Double.longBitsToDouble(Util.read8Bytes(
								desc_data, 8));
						float_r_m = (int) Util.read4Bytes(desc_data, 16);
						float_a_m = (int) Util.read4Bytes(desc_data, 20);
						float_desc = true;
						continue;
					}
					Util.log_error(
							"Malformed floating content descriptor.", this);
				} else {
					Util.log_verbose("Unknown content descriptor '"
							+ desc_type + "'.", this);
				}
				
				// Leave the parsing loop which handles the current data element
				break;
			}
			// Skips by the declared total, not by what the loop consumed. Every complete entry is
			// dropped no matter how its descriptors parsed. The sender writes a total of 0, so its
			// entries are 24 bytes each.
			i += total_desc_len;
			dropBundle(ID);
		}
	}

	/**
	 * Drops a bundle from this neighbor's queue, because it's already been
	 * received. This is possible because the content vector from the connected
	 * neighbor has told us that they already have this.
	 * 
	 * @param ID
	 *            the binary ID of the bundle that should be dropped
	 */
	private void dropBundle(byte[] ID) {
		// The peer sends raw ID bytes and bundles are looked up by hex string. IDs this core does
		// not hold are ignored.
		CoreBundle b = core.getBundleForID(Util.toHexString(ID));
		if (b == null)
			return;
		Util.log_debug("Removing bundle from multiplexer because the peer"
				+ " already has it. (" + b.toOneLineString() + ")", this);
		// Removes the bundle only from this neighbor's multiplexer.
		neighbor.getMultiplexer().removeFromQueue(b);
	}

	/**
	 * Body is 40 bytes: longitude, latitude, error and elevation doubles at 0, 8, 16 and 24, then
	 * a long time at 32. Extra bytes are ignored. Too short throws, so the rest of the bundle is
	 * skipped.
	 */
	private void handleLocationMsg(byte[] data) throws Exception {
		if (data.length < 40) {
			Util.log_error("Malformed location control message.", this);
			throw new Exception("Malformed location control message.");
		}
		double lon = Double.longBitsToDouble(Util.read8Bytes(data, 0));
		double lat = Double.longBitsToDouble(Util.read8Bytes(data, 8));
		double error = Double.longBitsToDouble(Util.read8Bytes(data, 16));
		double elevation = Double.longBitsToDouble(Util.read8Bytes(data, 24));
		long time = Util.read8Bytes(data, 32);
		// The fields are updated before the event and the listeners run, so both see the new
		// values.
		loc_lon = lon;
		loc_lat = lat;
		loc_error = error;
		loc_time = time;
		loc_elevation = elevation;
		ReceivedPeerLocationEvent e = (ReceivedPeerLocationEvent) core
				.getEventCache().getObject(ReceivedPeerLocationEvent.class,
						1000);
		e.setCore(core);
		e.setID(neighbor.getID());
		e.setLon(lon);
		e.setLat(lat);
		e.setError(error);
		e.setNeighbor(neighbor);
		core.enqueueEvent(e);
		listeners_gotPeerLocation(lon, lat, time);
	}

	/**
	 * Processes a discovery list message payload by creating the appropriate
	 * discovery list events.
	 */
	private void handleDiscoveryMsg(byte[] data) throws Exception {
		// Each record is a 4-byte ID length, the ID bytes, a 4-byte hop count, an 8-byte timestamp
		// and three 8-byte doubles, 40 + id_len bytes in all. Any short field throws and discards
		// every record, so no event is sent. An empty body still delivers an empty list.
		List<DiscoveryRecord> records = new LinkedList<DiscoveryRecord>();
		int i = 0;
		while (i < data.length) {
			if ((i + 4) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			int id_len = (int) Util.read4Bytes(data, i);
			i += 4;
			// Compared against the remaining length instead of adding to i, so a large id_len
			// cannot overflow.
			if (id_len < 0 || id_len > data.length - i)
				throw new Exception("Malformed discovery control bundle.");
			byte[] id_bytes = new byte[id_len];
			System.arraycopy(data, i, id_bytes, 0, id_len);
			String id = new String(id_bytes);
			i += id_len;
			if ((i + 4) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			int hopcount = (int) Util.read4Bytes(data, i);
			i += 4;
			if ((i + 8) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			long timestamp = Util.read8Bytes(data, i);
			i += 8;
			if ((i + 8) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			double longitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			if ((i + 8) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			double latitude = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			if ((i + 8) > data.length)
				throw new Exception("Malformed discovery control bundle.");
			double error = Double.longBitsToDouble(Util.read8Bytes(data, i));
			i += 8;
			DiscoveryRecord record = new DiscoveryRecord();
			record.ID = id;
			record.hopcount = hopcount;
			record.timestamp = timestamp;
			record.longitude = longitude;
			record.latitude = latitude;
			record.locError = error;
			records.add(record);
		}

		// Send the event to the core which will in turn send it to the plugins
		ReceivedPeerDiscoveryListEvent e = (ReceivedPeerDiscoveryListEvent) core
				.getEventCache().getObject(
						ReceivedPeerDiscoveryListEvent.class, 1000);
		e.setCore(core);
		e.setDiscoveryList(records);
		e.setNeighbor(neighbor);
		core.enqueueEvent(e);

		// Send the event to the plugins directly
		listeners_gotDiscoveryList(records);
	}

	/**
	 * Holds one discovered neighbor record. This contains the ID and other
	 * information about one neighbor.
	 * 
	 */
	public static class DiscoveryRecord {

		/** The ID of the neighbor. */
		public String ID = null;

		/** The neighbor's longitude in degrees. */
		public double longitude = Double.NaN;

		/** The neighbor's latitude in degrees. */
		public double latitude = Double.NaN;

		/** The neighbor's location error. */
		public double locError = Double.NaN;

		/** The hop count of this record. */
		public int hopcount = 0;

		/** The time stamp of this record. */
		public long timestamp = 0;

	}

	/**
	 * Sets the SCAMPI neighbor that this neighbor controller will communicate
	 * with.
	 * 
	 * @param neighbor
	 *            the SCAMPI neighbor that should be communicated with
	 */
	public void setNeighbor(SCAMPINeighbor neighbor) {
		// Must be set first: the send methods and the receive handlers all use this neighbor.
		// Messages go out as content vector, then location, then discovery list.
		this.neighbor = neighbor;
		sendContentVectorMsg(neighbor);
		sendLocationMsg();
		sendDiscoveryList(core.getDiscoveryList());
	}

	public void linkRemoved(BundleLink link) {
		BundleLinkMultiplexer mux = neighbor.getMultiplexer();
		// The messages are sent again only once no link to the neighbor remains.
		if (mux.getLinkCount() == 0) {
			sendContentVectorMsg(neighbor);
			sendLocationMsg();
			sendDiscoveryList(core.getDiscoveryList());
		}
	}

	/**
	 * Registers a listener to be notified about incoming peer-to-peer messages.
	 * 
	 * @param listener
	 *            the listener that should be notified
	 */
	public void addListener(NeighborControllerListener listener) {
		// Duplicates are detected with equals, so each listener is notified once per message.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener that was previously registered to be notified by this
	 * neighbor controller. This method does nothing if the given listener isn't
	 * registered as listener.
	 * 
	 * @param listener
	 *            the listener that should be notified no longer
	 */
	public void removeListener(NeighborControllerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes all message listeners.
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Adds all listeners in a collection to the list of listeners of this
	 * controller.
	 * 
	 * @param listeners
	 *            the collection of listeners to be added
	 */
	public void addListeners(Collection<NeighborControllerListener> listeners) {
		for (NeighborControllerListener l : listeners) {
			if (!this.listeners.contains(l))
				this.listeners.add(l);
		}
	}

	/**
	 * Notifies all listeners that the given peer reported a new location.
	 * 
	 * @param lon
	 *            The location's longitude in degrees
	 * @param lat
	 *            The location's latitude in degrees.
	 * @param timestamp
	 *            The time of the location measurement
	 */
	private void listeners_gotPeerLocation(double lon, double lat, long timestamp) {
		// The list is iterated directly. A listener that adds or removes listeners from this
		// callback causes a ConcurrentModificationException.
		for (NeighborControllerListener l : listeners) {
			l
					.gotPeerLocation(neighbor.getID(), lon, lat,
							timestamp);
		}
	}

	/**
	 * Notifies all listeners that the given peer has sent its discovery list.
	 * 
	 * @param list
	 *            the list of discovered peers
	 */
	private void listeners_gotDiscoveryList(List<DiscoveryRecord> list) {
		for (NeighborControllerListener l : listeners) {
			l
					.gotPeerDiscoveryList(neighbor.getID(),
							list);
		}
	}

	/**
	 * Sends the given neighbor a control bundle containing all active bundles'
	 * unique IDs. This allows the neighbor to discard bundles that this SCAMPI
	 * core already has.
	 * 
	 * @param neighbor
	 *            the SCAMPI neighbor that should receive the message
	 */
	private void sendContentVectorMsg(SCAMPINeighbor neighbor) {
		// The receiver reads each ID as 20 bytes followed by a 4-byte descriptor length, written
		// here as 0.
		if (neighbor == null || core == null)
			return;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			Util.write4Bytes(bout, MSG_TYPE_CONTENT_VECTOR);
			Util.write4Bytes(bout, 0); // Reserved for payload length
			// Write bundle IDs
			Collection<CoreBundle> bundles = core.getAllBundles();
			for (CoreBundle b : bundles) {
				bout.write(b.getUniqueIDBytes());
				Util.write4Bytes(bout, 0);
			}
		} catch (IOException e) {
			Util.log_error("Failed to create control bundle payload. ("
					+ e.getMessage() + ")", this);
			return;
		}
		byte[] payload = bout.toByteArray();
		// Patches the reserved field with the body length, excluding the 8-byte header. Three
		// 20-byte IDs give 8 + 3 * 24 = 80 bytes and a length of 72.
		Util.write4Bytes(payload, 4, payload.length - 8);
		String sourceEID = core.getSCAMPIID().getEID();
		String destEID = BundleReceivedEvent.CONTROL_EID;
		CoreBundle b = new CoreBundle(null);
		b.setDefaultProcFlags();
		b.setSourceEID(sourceEID);
		b.setDestinationEID(destEID);
		b.setReportToEID(sourceEID);
		b.setCreationTimestampToNow();
		// Non-negative, in the range 0 to Integer.MAX_VALUE - 1.
		b.setCreationTimestampSeqNo(rng.nextInt(Integer.MAX_VALUE));
		b.setLifeTime(0);
		b.setPayload(payload);
		neighbor.getMultiplexer().enqueueBundle(b, 0);
	}

	private void sendLocationMsg() {
		Location loc = core.getLocation();
		if (loc == null) {
			Util.log_debug("Couldn't send location to peer. "
					+ "No location known.", this);
			return;
		}
		// 8-byte header plus the 40-byte body that handleLocationMsg expects.
		byte[] msg = new byte[48];
		int i = 0;
		Util.write4Bytes(msg, i, MSG_TYPE_LOCATION);
		i += 4;
		Util.write4Bytes(msg, i, 40);
		i += 4;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getLon()));
		i += 8;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getLat()));
		i += 8;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getError()));
		i += 8;
		Util.write8Bytes(msg, i, Double.doubleToLongBits(loc.getElevation()));
		i += 8;
		Util.write8Bytes(msg, i, loc.getTimestamp());
		String sourceEID = core.getSCAMPIID().getEID();
		String destEID = BundleReceivedEvent.CONTROL_EID;
		CoreBundle b = new CoreBundle(null);
		b.setDefaultProcFlags();
		b.setSourceEID(sourceEID);
		b.setDestinationEID(destEID);
		b.setReportToEID(sourceEID);
		b.setCreationTimestampToNow();
		b.setCreationTimestampSeqNo(rng.nextInt(Integer.MAX_VALUE));
		b.setLifeTime(0);
		b.setPayload(msg);
		neighbor.getMultiplexer().enqueueBundle(b, 0);
	}

	/**
	 * Sends a list of discovered neighbors to the relative neighbor.
	 * 
	 * @param discoveryList
	 *            the list of discovered neighbors
	 */
	public void sendDiscoveryList(Collection<DiscoveryRecord> discoveryList) {

		// Do nothing if the list is nonexistent or empty
		if (discoveryList == null || discoveryList.size() == 0)
			return;

		// Get the payload for the control bundle
		byte[] payload = null;
		try {
			payload = getDiscoveryListPayload(discoveryList);
		} catch (IOException e) {
			Util.log_error("Failed to generate discovery list control bundle."
					+ " (" + e.getMessage() + ")", this);
			return;
		}

		// Create the control bundle and enqueue it
		String sourceEID = core.getSCAMPIID().getEID();
		String destEID = BundleReceivedEvent.CONTROL_EID;
		CoreBundle b = new CoreBundle(null);
		b.setDefaultProcFlags();
		b.setSourceEID(sourceEID);
		b.setDestinationEID(destEID);
		b.setReportToEID(sourceEID);
		b.setCreationTimestampToNow();
		b.setCreationTimestampSeqNo(rng.nextInt(Integer.MAX_VALUE));
		b.setLifeTime(0);
		b.setPayload(payload);
		neighbor.getMultiplexer().enqueueBundle(b, 0);
	}

	/**
	 * Creates the control bundle payload containing the discovery list message.
	 * 
	 * @param discoveryList
	 *            the discovery list that should be serialized into a binary
	 *            format
	 * @return the generated control bundle payload
	 * @throws IOException
	 *             if payload creation fails
	 */
	private byte[] getDiscoveryListPayload(
			Collection<DiscoveryRecord> discoveryList) throws IOException {
		// All records go into one message, laid out as handleDiscoveryMsg reads them. A record
		// with ID "abc" takes 4 + 3 + 4 + 8 * 4 = 43 bytes. Every record needs a non-null ID,
		// because a NullPointerException is not caught by the caller.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Util.write4Bytes(bout, MSG_TYPE_DISCOVERY);
		Util.write4Bytes(bout, 0); // Reserve 4 bytes for payload length
		for (DiscoveryRecord r : discoveryList) {
			Util.write4Bytes(bout, r.ID.getBytes().length);
			bout.write(r.ID.getBytes());
			Util.write4Bytes(bout, r.hopcount);
			Util.write8Bytes(bout, r.timestamp);
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.longitude));
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.latitude));
			Util.write8Bytes(bout, Double.doubleToRawLongBits(r.locError));
		}
		byte[] payload = bout.toByteArray();

		// Fill in the payload length in the reserved bytes
		Util.write4Bytes(payload, 4, payload.length - 8);
		return payload;
	}

	/**
	 * Gets the SCAMPI neighbor that this neighbor controller communicates with.
	 * 
	 * @return the SCAMPI neighbor
	 */
	public SCAMPINeighbor getNeighbor() {
		return neighbor;
	}

	public Core getCore() {
		return core;
	}

	public void setCore(Core core) {
		this.core = core;
	}

}
