/*
 * Starts the router both as a separate process from the shipped settings file and in-process
 * through Routers. It checks that the node ID the router logs stays the same across restarts, that
 * a missing settings file ends the process, that a connecting client gets the contact header, and
 * that a message with metadata and non-ASCII text reaches a current seeker and a later one.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class CoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void startsFromShippedSettingsAndKeepsItsIdentity() throws Exception {
		File conf = new File(tmp.getRoot(), "router.conf");
		Files.copy(new File("conf/router.conf").toPath(), conf.toPath());
		String[] ids = new String[2];
		// Two runs against the same directory must log the same node ID, so the identity saved by
		// the first run is loaded again by the second.
		for (int i = 0; i < 2; i++) {
			Process p = Routers.process(conf.getPath());
			ids[i] = Routers.logLine(p, "Router up, node ID ");
			p.destroy();
			p.waitFor();
		}
		// The logged ID is RSASHA1-, forty uppercase hex digits and a trailing period.
		assertTrue(ids[0], ids[0].matches("RSASHA1-[0-9A-F]{40}\\."));
		assertEquals(ids[0], ids[1]);
		assertTrue(new File(tmp.getRoot(), "identity.ser").isFile());

		Process missing = Routers.process(new File(tmp.getRoot(), "none.conf").getPath());
		assertNotNull(Routers.logLine(missing, "Settings file not found"));
		// A missing settings file must end the process with exit status 1.
		assertEquals(1, missing.waitFor());
	}

	@Test
	public void clientReceivesContactHeader() throws Exception {
		int api = Routers.freePort();
		Core core = Routers.start(tmp.getRoot(), Routers.settings(api, Routers.freePort(), Routers.freePort(), new int[0], ""));
		Routers.Client c = new Routers.Client(api);
		assertEquals(APIClientHandler.API_MAGIC, c.magic);
		assertEquals(APIClientHandler.API_V_MAJOR, c.major);
		assertEquals(APIClientHandler.API_V_MINOR, c.minor);
		assertEquals(core.getSCAMPIID().toString(), c.nodeID);
	}

	@Test
	public void publishedMessageReachesSeekersNowAndLater() throws Exception {
		int api = Routers.freePort();
		Core core = Routers.start(tmp.getRoot(), Routers.settings(api, Routers.freePort(), Routers.freePort(), new int[0], ""));
		Routers.Client seeker = new Routers.Client(api);
		seeker.send(APIClientHandler.MSG_SEEK, "svc");
		Routers.waitFor("the seek", () -> core.hasAPIClientsForService("svc"));

		new Routers.Client(api).publish("svc", false,
				new Object[] { APIClientSenderThread.MSG_MESSAGE_METADATA, "ns", "s", 0, "tëxt", "l", 1, 42L, "d", 2, 2.5 },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "ä", "héllo" },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_BYTES, "b", new byte[] { 1, 2, 3 } });
		// Metadata arrives ahead of the parts with each key prefixed by its namespace, as in
		// ns.l=42, and the non-ASCII names and text must come through unchanged.
		List<String> expected = Arrays.asList("svc", "ns.s=tëxt", "ns.l=42", "ns.d=2.5", "ä=héllo", "b=\1\2\3");
		assertEquals(expected, seeker.message());

		Routers.Client late = new Routers.Client(api);
		late.send(APIClientHandler.MSG_SEEK, "svc");
		// The late seeker subscribes only after the publish and must still receive the same
		// message.
		assertEquals(expected, late.message());
	}
}
