/*
 * Runs several routers in one JVM on loopback and checks jobs that span them: location sharing
 * between peers and to API clients, discovery lists that carry neighbours one hop further, modules
 * that stop and restart as an interface's addresses change, the passive announcer's advert, cache
 * eviction and size limits, and large messages kept in files. Helpers read HOST_DISCOVERY frames
 * from a client and probe whether a TCP or UDP port is in use by trying to bind it.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleReceivedEvent;
import fi.sylevik.netlab.dtn.scampi.discovery.PassiveAnnouncerAdvert;
import fi.sylevik.netlab.dtn.scampi.plugin.NeighborControllerListener;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class RouterJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Reads HOST_DISCOVERY frames until the one for id; returns hop count, longitude, latitude
	 * and error.
	 */
	private double[] record(Routers.Client c, String id) throws IOException {
		// Frames for other nodes are read and ignored, so the loop ends only on the record for id,
		// or fails on a frame of another type.
		while (true) {
			assertEquals(APIClientSenderThread.MSG_HOST_DISCOVERY, c.next());
			String got = new String(c.bytes());
			// Array initializers run left to right, so the fields are read in frame order: an int
			// hop count, a long that is read and discarded, then three doubles; r[1] is left out
			// of the result.
			double[] r = { c.in.readInt(), c.in.readLong() * 0, c.in.readDouble(), c.in.readDouble(), c.in.readDouble() };
			if (got.equals(id))
				return new double[] { r[0], r[2], r[3], r[4] };
		}
	}

	@Test
	public void locationReachesThePeerAndItsClients() throws Exception {
		int apiA = Routers.freePort(), apiB = Routers.freePort(), discA = Routers.freePort(), discB = Routers.freePort();
		// Only A is given a location, through the extra settings text; B gets none.
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB },
				"Location.longitude = 24.9\nLocation.latitude = 60.2\nLocation.error = 5\n"));
		Core b = Routers.start(tmp.newFolder("b"), Routers.settings(apiB, Routers.freePort(), discB, new int[] { discA }, ""));
		String idA = a.getSCAMPIID().toString(), idB = b.getSCAMPIID().toString();
		Routers.Client client = new Routers.Client(apiB);
		client.send(APIClientHandler.MSG_DISCOVERY_REGISTRATION);
		double[] r;
		// Records for A can arrive before its location does, with a NaN longitude, so reading
		// repeats until a record carries a number.
		do {
			r = record(client, idA);
		} while (Double.isNaN(r[1]));
		// Expects hop count 1 for the direct peer, then A's configured longitude, latitude and
		// error, compared exactly.
		assertArrayEquals(new double[] { 1, 24.9, 60.2, 5 }, r, 0);

		Routers.waitFor("B's record on A", () -> a.getDiscoveryList().stream().anyMatch(x -> x.ID.equals(idB)));
		// The pause gives any location from B time to arrive; since B has none configured, every
		// record on A must still hold a NaN longitude.
		Thread.sleep(500);
		assertTrue(a.getDiscoveryList().stream().allMatch(x -> Double.isNaN(x.longitude)));

		BlockingQueue<String> heard = new ArrayBlockingQueue<String>(1);
		SCAMPINeighbor na = b.getSCAMPINeighbor(idA);
		na.getController().addListener(new NeighborControllerListener() {
			public void gotPeerLocation(String id, double lon, double lat, long time) {
				heard.add(id + " " + lon + " " + lat + " " + time);
			}

			public void gotPeerDiscoveryList(String id, List<NeighborController.DiscoveryRecord> list) { }
		});
		// Builds a 48-byte location message: the type at 0, the length 40 at 4 (48 minus these two
		// 4-byte fields), longitude 1.5 at 8, latitude 2.5 at 16 and 77 at 40, which the listener
		// reports as the time; bytes 24 to 39 stay zero.
		byte[] msg = new byte[48];
		Util.write4Bytes(msg, 0, NeighborController.MSG_TYPE_LOCATION);
		Util.write4Bytes(msg, 4, 40);
		Util.write8Bytes(msg, 8, Double.doubleToLongBits(1.5));
		Util.write8Bytes(msg, 16, Double.doubleToLongBits(2.5));
		Util.write8Bytes(msg, 40, 77);
		CoreBundle control = new CoreBundle();
		control.setSourceEID(a.getSCAMPIID().getEID());
		control.setDestinationEID(BundleReceivedEvent.CONTROL_EID);
		control.setCreationTimestampToNow();
		control.setPayload(msg);
		// The event is taken from B's event cache and filled in as if the control bundle had
		// arrived over A's link, so it goes through B's normal receive path.
		BundleReceivedEvent e = (BundleReceivedEvent) b.getEventCache().getObject(BundleReceivedEvent.class, 1000);
		e.setCore(b);
		e.setNeighbor(na.getNetworkNeighbors().iterator().next());
		e.setBundle(control.getInputStream().readAllBytes());
		b.enqueueEvent(e);
		// The listener's string shows the fields were taken from offsets 8, 16 and 40 and tied to
		// A's ID.
		assertEquals(idA + " 1.5 2.5 77", heard.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void discoveryListsCarryNeighboursOneHopFurther() throws Exception {
		// A line of three routers: A announces only to B, B to both, and C only to B, so A and C
		// never hear each other directly.
		int discA = Routers.freePort(), discB = Routers.freePort(), discC = Routers.freePort(), apiC = Routers.freePort();
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(Routers.freePort(), Routers.freePort(), discA,
				new int[] { discB }, ""));
		Core b = Routers.start(tmp.newFolder("b"), Routers.settings(Routers.freePort(), Routers.freePort(), discB,
				new int[] { discA, discC }, ""));
		String idA = a.getSCAMPIID().toString();
		// C starts only after B knows A, so C can learn of A only through B's discovery list.
		Routers.waitFor("A on B's list", () -> b.getDiscoveryList().stream().anyMatch(x -> x.ID.equals(idA)));
		Core c = Routers.start(tmp.newFolder("c"), Routers.settings(apiC, Routers.freePort(), discC, new int[] { discB }, ""));
		Routers.waitFor("A on C's list", () -> c.getDiscoveryList().stream().anyMatch(x -> x.ID.equals(idA)));
		Routers.Client client = new Routers.Client(apiC);
		client.send(APIClientHandler.MSG_DISCOVERY_REGISTRATION);
		// A reaches C's client with hop count 2, one more than on B's list.
		assertEquals(2.0, record(client, idA)[0], 0);

		SCAMPINeighbor nb = c.getSCAMPINeighbor(b.getSCAMPIID().toString());
		Routers.waitFor("a link each way", () -> nb.getMultiplexer().getLinkCount() == 2);
		// One of B's network neighbours is reported lost; A was known only through B, so it must
		// leave C's list along with B.
		c.notifyNeighborLost(null, nb.getNetworkNeighbors().iterator().next());
		Routers.waitFor("A to go with B", () -> c.getDiscoveryList().isEmpty());
	}

	/**
	 * The removal is driven directly; the Core's own watch then finds the address again.
	 */
	@Test
	public void modulesFollowTheAddressesOfTheirInterface() throws Exception {
		int tcpcl = Routers.freePort();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// A loopback UDP socket is given to the router as the only place to announce to; the first
		// advert received shows discovery is running and reveals the port it sends from.
		DatagramSocket adverts = new DatagramSocket(0, lo);
		Core core = Routers.start(tmp.getRoot(), Routers.settings(Routers.freePort(), tcpcl, Routers.freePort(),
				new int[] { adverts.getLocalPort() }, ""));
		// 65507 bytes is the largest UDP payload over IPv4, so any advert fits.
		DatagramPacket advert = new DatagramPacket(new byte[65507], 65507);
		adverts.receive(advert);
		assertTrue(listening(lo, tcpcl));
		BlockingQueue<String> stopped = new ArrayBlockingQueue<String>(1);
		// The check is queued from inside the removal task, which places it behind that task on
		// the event loop.
		core.runOnEventLoop(() -> {
			// An empty address set for lo makes the Core stop the modules bound to 127.0.0.1.
			core.addressesChanged("lo", new HashSet<InetAddress>());
			core.runOnEventLoop(() -> stopped.add(core.getActiveBundleServicesForAddress(lo).size() + " "
					+ core.getActiveDiscoverersForAddress(lo).size() + " " + stillListening(lo, tcpcl) + " "
					+ bound(lo, advert.getPort())));
		});
		// Expects no bundle services or discoverers left on the address, the TCPCL port free again
		// and the advert's UDP source port released.
		assertEquals("0 0 false false", stopped.poll(10, TimeUnit.SECONDS));
		Routers.waitFor("the watch to start them again", () -> listening(lo, tcpcl));
		assertEquals(1, core.getActiveDiscoverersForAddress(lo).size());
	}

	/**
	 * A closed server socket frees its port once its accepting thread has woken up.
	 */
	private static boolean stillListening(InetAddress address, int port) {
		// Polls up to 40 times at 50 ms, about two seconds, before the final check.
		for (int i = 0; i < 40 && listening(address, port); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) { }
		}
		return listening(address, port);
	}

	private static boolean bound(InetAddress address, int port) {
		// Binding succeeds only when nothing holds the port, so a successful bind returns false
		// (free) and a failure returns true; the probe socket closes at once.
		try (DatagramSocket s = new DatagramSocket(port, address)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	private static boolean listening(InetAddress address, int port) {
		// Same probe for TCP: a failed bind means something is already listening on the port.
		try (ServerSocket s = new ServerSocket(port, 1, address)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	@Test
	public void passiveAnnouncerHandsOutItsAdvert() throws Exception {
		int port = Routers.freePort();
		// The extra settings add a passive announcer P on lo at the chosen port, advertising one
		// tcpcl service with parameter 6688.
		Core core = Routers.start(tmp.getRoot(), Routers.settings(Routers.freePort(), Routers.freePort(), Routers.freePort(),
				new int[0], "Core.announcers = P\nP.class = fi.sylevik.netlab.dtn.scampi.discovery.PassiveAnnouncer\n"
						+ "P.interface = lo\nP.port = " + port + "\nP.bundleServiceTypes = tcpcl\nP.bundleServiceParams = 6688\n"));
		try (Socket s = new Socket("127.0.0.1", port)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The reply opens with a fixed 8-byte value, then a 4-byte length and that many bytes
			// of JSON, after which the router closes the connection, so the next read gives -1.
			assertEquals(27142664779358208L, in.readLong());
			byte[] json = new byte[in.readInt()];
			in.readFully(json);
			assertEquals(-1, in.read());
			PassiveAnnouncerAdvert ad = new Gson().fromJson(new String(json), PassiveAnnouncerAdvert.class);
			assertEquals(core.getSCAMPIID().toString(), ad.scampi_id);
			assertArrayEquals(new String[] { "tcpcl" }, ad.cl_types);
			assertArrayEquals(new String[] { "6688" }, ad.cl_params);
		}
	}

	/**
	 * A bytes part named b, all zeros, whose size is what counts toward the cache limits.
	 */
	private static Object[] bytes(int size) {
		return new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_BYTES, "b", new byte[size] };
	}

	@Test
	public void cachesDropTheOldestAndRefuseWhatCannotFit() throws Exception {
		int api = Routers.freePort();
		Core core = Routers.start(tmp.getRoot(), Routers.settings(api, Routers.freePort(), Routers.freePort(), new int[0],
				"LocalCache.size = 5000\nPersistentCache.size = 20000\n"));
		Routers.Client c = new Routers.Client(api);
		for (int i = 0; i < 2; i++)
			c.publish("svc", false, bytes(2000));
		Routers.waitFor("two bundles", () -> core.getLocalCache().getBundles().size() == 2);
		CoreBundle oldest = core.getLocalCache().getBundles().get(0);
		File oldestFile = oldest.getStoreFile();
		// A third 2000 bytes would take the total past 5000, so the oldest bundle must be evicted,
		// flagged for deletion and its store file removed.
		c.publish("svc", false, bytes(2000));
		Routers.waitFor("the oldest to go", () -> !core.getLocalCache().getBundles().contains(oldest));
		assertEquals(2, core.getLocalCache().getBundles().size());
		assertTrue(oldest.isToBeDeleted());
		assertFalse(oldestFile.exists());

		// 8000 bytes is over the local cache's 5000 but within the persistent cache's 20000.
		c.publish("svc", true, bytes(8000));
		Routers.waitFor("the persistent bundle", () -> core.getLocalPersistentCache().getBundles().size() == 1);
		// The temp directory is listed before two more publishes: an 8000-byte non-persistent one
		// that cannot fit in the local cache, and a 1000-byte persistent one that joins the first.
		String[] before = core.getTmpDir().list();
		c.publish("svc", false, bytes(8000));
		c.publish("svc", true, bytes(1000));
		Routers.waitFor("the second persistent bundle", () -> core.getLocalPersistentCache().getBundles().size() == 2);
		// The local cache still holds its two 2000-byte bundles, so the 8000-byte one was refused
		// rather than evicting them.
		assertEquals(2, core.getLocalCache().getBundles().size());
		assertEquals(before.length + 2, core.getTmpDir().list().length);
	}

	@Test
	public void largeMessagesStayInFiles() throws Exception {
		int apiA = Routers.freePort(), apiB = Routers.freePort(), discA = Routers.freePort(), discB = Routers.freePort();
		// A 10000-byte limit in both the Core and the TCPCL link, far below the 50000-byte
		// payload, keeps the message in files on both sender and receiver.
		String small = "Core.fileBackingThreshold = 10000\nTCPCLBundleLink.maxInMemSize = 10000\n";
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB }, small));
		Core b = Routers.start(tmp.newFolder("b"), Routers.settings(apiB, Routers.freePort(), discB, new int[] { discA }, small));
		Routers.Client seeker = new Routers.Client(apiB);
		seeker.send(APIClientHandler.MSG_SEEK, "svc");
		byte[] big = new byte[50000];
		new java.util.Random(1).nextBytes(big);
		new Routers.Client(apiA).publish("svc", false, new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_BYTES, "big", big });

		// len - 8 skips the rest of the start frame, taking 8 of its bytes as already read by
		// next.
		assertEquals(APIClientSenderThread.MSG_START_MESSAGE, seeker.next());
		seeker.in.skipBytes(seeker.len - 8);
		// The payload arrives as a path instead of bytes: first the part name, then a file path
		// whose contents must equal the random payload.
		assertEquals(APIClientSenderThread.MSG_MESSAGE_PART_PATH, seeker.next());
		assertEquals("big", new String(seeker.bytes()));
		assertArrayEquals(big, Files.readAllBytes(new File(new String(seeker.bytes())).toPath()));

		for (Core core : new Core[] { a, b }) {
			CoreBundle stored = core.getLocalCache().getBundles().get(0);
			// On both routers the stored bundle's file lies in the Core's temp directory, and its
			// payload stream is not an in-memory one.
			assertTrue(stored.getStoreFile().getParentFile().equals(core.getTmpDir()));
			assertFalse(stored.getPayloadInputStream() instanceof ByteArrayInputStream);
		}
	}
}
