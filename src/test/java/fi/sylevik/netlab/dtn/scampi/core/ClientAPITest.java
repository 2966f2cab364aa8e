/*
 * Exercises the router's client API over real sockets. Each test starts a Core on free ports
 * through the Routers helper and talks to it with Routers.Client, covering publish, send, seek,
 * discovery registration, keepalives and dropped clients. start records the router's API port in
 * the field api, so clients created afterwards connect to the router it just started; a second
 * call overwrites that port.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class ClientAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private int api;

	private Core start(File dir, int disc, int... announceTo) throws Exception {
		api = Routers.freePort();
		// The empty string means no extra settings text, so apart from its ports the router runs
		// on its defaults.
		return Routers.start(dir, Routers.settings(api, Routers.freePort(), disc, announceTo, ""));
	}

	@Test
	public void publishesStringBytesAndFilePartsToTheirCaches() throws Exception {
		Core core = start(tmp.getRoot(), Routers.freePort());
		Routers.Client seeker = new Routers.Client(api);
		seeker.send(APIClientHandler.MSG_SEEK, "svc");
		// Publishing only after the seek is registered means the seeker is already waiting when
		// the message arrives.
		Routers.waitFor("the seek", () -> core.hasAPIClientsForService("svc"));

		byte[] big = new byte[5000];
		Arrays.fill(big, (byte) 'x');
		File f = tmp.newFile();
		Files.write(f.toPath(), big);
		Routers.Client publisher = new Routers.Client(api);
		publisher.publish("svc", true,
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "s", "text" },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_BYTES, "b", new byte[] { 7 } },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_PATH, "f", f.getPath() });
		// The seeker gets the service name, then each part as name=value; the file part is listed
		// first although it was published last, and its value is the file's contents behind a
		// file: prefix.
		assertEquals(Arrays.asList("svc", "f=file:" + new String(big), "s=text", "b=\7"), seeker.message());
		// Publishing with true stores the bundle in the persistent cache only; the later publish
		// with false lands in the local cache.
		assertEquals(1, core.getLocalPersistentCache().getBundles().size());
		assertEquals(0, core.getLocalCache().getBundles().size());

		publisher.publish("svc", false, new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "s", "again" });
		assertEquals(Arrays.asList("svc", "s=again"), seeker.message());
		assertEquals(1, core.getLocalCache().getBundles().size());
	}

	@Test
	public void sendStoresRawBytesForTheService() throws Exception {
		Core core = start(tmp.getRoot(), Routers.freePort());
		new Routers.Client(api).send(APIClientHandler.MSG_SEND, "raw", new byte[] { 1, 2, 3 });
		Routers.waitFor("the bundle", () -> core.getLocalCache().getBundles().size() == 1);
		CoreBundle b = core.getLocalCache().getBundles().get(0);
		assertEquals("dtn://scampi.service/raw", b.getDestinationEID());
		// The router stamps a bundle sent by a client with its own EID as the source.
		assertEquals(core.getSCAMPIID().getEID(), b.getSourceEID());
		byte[] payload = new byte[3];
		b.getPayloadInputStream().read(payload);
		assertArrayEquals(new byte[] { 1, 2, 3 }, payload);
	}

	@Test
	public void discoveryRegistrationTellsOfNeighboursNowAndLater() throws Exception {
		int discA = Routers.freePort(), discB = Routers.freePort();
		// A announces to B's discovery port and B announces to A's, so each router should find the
		// other.
		Core a = start(tmp.newFolder("a"), discA, discB);
		int apiA = api;
		Routers.Client early = new Routers.Client(apiA);
		// This client registers before B exists, so its report of B must come from a later
		// notification, while the late client below learns of B from the current list.
		early.send(APIClientHandler.MSG_DISCOVERY_REGISTRATION);
		Core b = start(tmp.newFolder("b"), discB, discA);
		String idB = b.getSCAMPIID().toString();

		assertEquals(idB, hostDiscovery(early));
		Routers.Client late = new Routers.Client(apiA);
		late.send(APIClientHandler.MSG_DISCOVERY_REGISTRATION);
		assertEquals(idB, hostDiscovery(late));
	}

	private String hostDiscovery(Routers.Client c) throws Exception {
		assertEquals(APIClientSenderThread.MSG_HOST_DISCOVERY, c.next());
		String id = new String(c.bytes());
		// The hop count is 1 for a direct neighbour; the 32 bytes skipped are one long and three
		// doubles, 8 + 3 × 8.
		assertEquals(1, c.in.readInt());
		c.in.skipBytes(32);
		return id;
	}

	@Test
	public void silentClientIsKeptAlive() throws Exception {
		long interval = APIClientSenderThread.KEEPALIVE_INTERVAL;
		// The interval is a static field, so the finally block restores it to keep other tests on
		// the normal value.
		APIClientSenderThread.KEEPALIVE_INTERVAL = 1000;
		try {
			start(tmp.getRoot(), Routers.freePort());
			Routers.Client c = new Routers.Client(api);
			long t0 = System.currentTimeMillis();
			int keepalives = 0;
			// At one keepalive per second over six seconds, at least five frames must arrive; each
			// must be a length of 8 followed by the keepalive type, and any other frame fails the
			// assertions.
			while (System.currentTimeMillis() - t0 < 6000) {
				assertEquals(8, c.in.readInt());
				assertEquals(APIClientHandler.MSG_KEEPALIVE, c.in.readInt());
				keepalives++;
			}
			assertTrue("keepalives: " + keepalives, keepalives >= 5);
			c.send(APIClientHandler.MSG_SEND, "raw", new byte[] { 1 });
			c.send(APIClientHandler.MSG_KEEPALIVE);
		} finally {
			APIClientSenderThread.KEEPALIVE_INTERVAL = interval;
		}
	}

	@Test
	public void closedClientIsDroppedAndUnknownFramesSkipped() throws Exception {
		Core core = start(tmp.getRoot(), Routers.freePort());
		Routers.Client gone = new Routers.Client(api);
		gone.send(APIClientHandler.MSG_SEEK, "svc");
		Routers.Client stays = new Routers.Client(api);
		// A frame of unknown type 999 is sent ahead of the seek; the seek still counting as one of
		// the two seekers shows the router skipped the frame.
		stays.send(999, "whatever", 5);
		stays.send(APIClientHandler.MSG_SEEK, "svc");
		Routers.waitFor("both seeks", () -> core.getServiceSeekers("svc").size() == 2);
		// Closing one socket must make the router drop that seeker, leaving only the other.
		gone.socket.close();
		Routers.waitFor("the drop", () -> core.getServiceSeekers("svc").size() == 1);

		new Routers.Client(api).publish("svc", false, new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "k", "v" });
		assertEquals(Arrays.asList("svc", "k=v"), stays.message());
	}
}
