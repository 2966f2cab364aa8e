package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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

	private Process router(String settings) throws Exception {
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Core.class.getName(), settings)
				.redirectErrorStream(true).start();
	}

	/**
	 * Reads the router's log until the line that starts with the prefix; returns the rest of it.
	 */
	private String logLine(Process p, String prefix) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			int i = line.indexOf(prefix);
			if (i >= 0)
				return line.substring(i + prefix.length());
		}
		return null;
	}

	@Test
	public void startsFromShippedSettingsAndKeepsItsIdentity() throws Exception {
		File conf = new File(tmp.getRoot(), "router.conf");
		Files.copy(new File("conf/router.conf").toPath(), conf.toPath());
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			Process p = router(conf.getPath());
			ids[i] = logLine(p, "Router up, node ID ");
			p.destroy();
			p.waitFor();
		}
		assertTrue(ids[0], ids[0].matches("RSASHA1-[0-9A-F]{40}\\."));
		assertEquals(ids[0], ids[1]);
		assertTrue(new File(tmp.getRoot(), "identity.ser").isFile());

		Process missing = router(new File(tmp.getRoot(), "none.conf").getPath());
		assertNotNull(logLine(missing, "Settings file not found"));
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
				new Object[] { APIClientSenderThread.MSG_MESSAGE_METADATA, "ns", "s", 0, "text", "l", 1, 42L, "d", 2, 2.5 },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "a", "hello" },
				new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_BYTES, "b", new byte[] { 1, 2, 3 } });
		List<String> expected = Arrays.asList("svc", "ns.s=text", "ns.l=42", "ns.d=2.5", "a=hello", "b=\1\2\3");
		assertEquals(expected, seeker.message());

		Routers.Client late = new Routers.Client(api);
		late.send(APIClientHandler.MSG_SEEK, "svc");
		assertEquals(expected, late.message());
	}
}
