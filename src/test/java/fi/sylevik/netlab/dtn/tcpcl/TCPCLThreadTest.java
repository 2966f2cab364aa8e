/*
 * Joins TCPCLThread instances over a connected loopback socket pair and records their listener
 * callbacks as text in queues. Bundles of up to 1000 bytes arrive in memory, and larger ones
 * arrive as files in the temporary folder. The first test runs two threads against each other. The
 * second plays the peer by hand to check the bytes on the wire.
 */
package fi.sylevik.netlab.dtn.tcpcl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class TCPCLThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the events as text and the received bundles' bytes. */
	static class Recorder implements TCPCLListener, TCPCLOptimizedListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		final BlockingQueue<byte[]> bundles = new LinkedBlockingQueue<>();
		public void bundleACKed(TCPCLThread t, Object s) { events.add("acked " + s); }
		public void bundleRejected(TCPCLThread t, Object s) { events.add("rejected " + s); }
		public void connected(TCPCLThread t) { events.add("connected " + t.getRemoteEID()); }
		public void connectionClosed(TCPCLThread t) { events.add("closed"); }
		public void gotBundle_memory(TCPCLThread t, byte[] b) { events.add("memory"); bundles.add(b); }
		public void gotBundle_file(TCPCLThread t, File f) {
			events.add("file in " + f.getParent());
			try { bundles.add(Files.readAllBytes(f.toPath())); } catch (IOException e) { throw new UncheckedIOException(e); }
		}
		public void bundleSent(TCPCLThread t, Object s) { }
		public void gotBundle(byte[] b) { }
		public void gotBundle(TCPCLThread t, InputStream b) { }
		public void shutdown(TCPCLThread t) { }

		/**
		 * Collects n events into a set, so their order does not matter. A poll that times out adds
		 * null, and the comparison then fails.
		 */
		Set<String> take(int n) throws InterruptedException {
			Set<String> got = new HashSet<>();
			for (int i = 0; i < n; i++)
				got.add(events.poll(10, TimeUnit.SECONDS));
			return got;
		}
	}

	/**
	 * Returns the connecting socket and the accepted one. Closing the server socket afterwards
	 * leaves that connection open.
	 */
	private Socket[] connect() throws IOException {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Socket a = new Socket(ss.getInetAddress(), ss.getLocalPort());
			return new Socket[] { a, ss.accept() };
		}
	}

	private TCPCLThread thread(String eid, Socket s, Recorder r) throws IOException {
		TCPCLThread t = new TCPCLThread(eid, s.getInputStream(), s.getOutputStream());
		t.setMaxMemSize(1000);
		t.setStorageDir(tmp.getRoot());
		t.addListener(r);
		t.addOptimizedListener(r);
		return t;
	}

	/**
	 * Seeding with n gives the same bytes on every run.
	 */
	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test(timeout = 30000)
	public void bundlesBothWaysThenClose() throws Exception {
		Socket[] s = connect();
		Recorder ra = new Recorder(), rb = new Recorder();
		TCPCLThread a = thread("dtn://a", s[0], ra), b = thread("dtn://b", s[1], rb);
		// With the 1000-byte limit, the 1000-byte bundle is expected in memory, and the 3,000,000
		// and 2,000,000-byte bundles are expected as files.
		byte[] small = random(1000), large = random(3_000_000), other = random(2_000_000);
		// Queued before the contact headers are exchanged.
		a.sendBundle(new ByteArrayInputStream(small), "small");
		a.sendBundle(new ByteArrayInputStream(large), "large");
		b.sendBundle(new ByteArrayInputStream(other), "other");
		new Thread(a).start();
		new Thread(b).start();

		// File events name their parent directory, which setStorageDir set to the temporary root.
		String file = "file in " + tmp.getRoot();
		assertEquals(Set.of("connected dtn://b", "acked small", "acked large", file), ra.take(4));
		assertEquals(Set.of("connected dtn://a", "acked other", "memory", file), rb.take(4));
		assertArrayEquals(small, rb.bundles.take());
		assertArrayEquals(large, rb.bundles.take());
		assertArrayEquals(other, ra.bundles.take());

		// Closing one end must report "closed" on both threads.
		s[0].close();
		assertEquals(Set.of("closed"), rb.take(1));
		assertEquals(Set.of("closed"), ra.take(1));
	}

	@Test(timeout = 30000)
	public void wireFormatAndBundleNotFullyAcked() throws Exception {
		Socket[] s = connect();
		Recorder r = new Recorder();
		TCPCLThread t = thread("dtn://a", s[0], r);
		new Thread(t).start();
		OutputStream peerOut = s[1].getOutputStream();
		DataInputStream peerIn = new DataInputStream(s[1].getInputStream());
		byte[] got = new byte[16];
		peerIn.readFully(got);
		assertEquals("dtn!\3\1\0\0\7dtn://a", new String(got, ISO_8859_1));
		peerOut.write("dtn!\3\1\0\0\7dtn://b".getBytes(ISO_8859_1));
		assertEquals(Set.of("connected dtn://b"), r.take(1));

		t.sendBundle(new ByteArrayInputStream("hi".getBytes(ISO_8859_1)), "s");
		got = new byte[4];
		peerIn.readFully(got);
		// A data segment: 0x13 is type 1 with the start and end flags set, followed by the length
		// 2 and the payload "hi".
		assertEquals("\u0013\2hi", new String(got, ISO_8859_1));
		// Acknowledge one byte of two, then SHUTDOWN.
		peerOut.write(new byte[] { 0x20, 1, 0x50 });
		// Only one of the two bytes was acknowledged, so the bundle is reported as rejected before
		// the connection closes.
		assertEquals(Set.of("rejected s", "closed"), r.take(2));
		// The thread answers the peer with its own SHUTDOWN byte, 0x50.
		assertEquals(0x50, peerIn.read());
	}
}
