package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts routers on loopback from settings files of their own, and speaks the client protocol.
 */
class Routers {

	/**
	 * Gives a port that was free for both TCP and UDP at the time of the call, so it can serve as
	 * an API, TCPCL or discovery port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
			return s.getLocalPort();
		} catch (IOException e) {
			// The UDP bind on the same number failed, so this tries another ephemeral port.
			return freePort();
		}
	}

	/**
	 * Settings for a router in dir with its own ports; discPort is where it hears adverts, each
	 * announceTo port gets its adverts. Extra lines are appended.
	 */
	static String settings(int apiPort, int tcpclPort, int discPort, int[] announceTo, String extra) {
		StringBuilder s = new StringBuilder("Identity.path = id.ser\nIdentity.autogenerate = true\n"
				+ "ServLib.port = " + apiPort + "\nLocalCache.size = 10M\nPersistentCache.size = 10M\n"
				+ "TCPCLBundleLink.maxInMemSize = 100000\n"
				+ "TCPCLBundleService.class = fi.sylevik.netlab.dtn.scampi.core.TCPCLBundleService\n"
				+ "TCPCLBundleService.interface = lo\nTCPCLBundleService.port = " + tcpclPort + "\n");
		// Announcer namespaces are A0, A1, …, one per announceTo port, listed with commas.
		StringBuilder announcers = new StringBuilder();
		for (int i = 0; i < announceTo.length; i++) {
			String ns = "A" + i;
			announcers.append(i == 0 ? "" : ",").append(ns);
			s.append(ns + ".class = fi.sylevik.netlab.dtn.scampi.discovery.FastPeerAnnouncer\n" + ns + ".interface = lo\n"
					+ ns + ".destinationAddress = 127.0.0.1\n" + ns + ".destinationPort = " + announceTo[i] + "\n"
					+ ns + ".interval = 200\n" + ns + ".bundleServiceTypes = tcpcl\n" + ns + ".bundleServicePorts = "
					+ tcpclPort + "\n");
		}
		s.append("D.class = fi.sylevik.netlab.dtn.scampi.discovery.FastPeerDiscoverer\nD.interface = lo\n"
				+ "D.address = 127.0.0.1\nD.port = " + discPort + "\nD.period = 1000\n");
		s.append("Core.bundleServices = TCPCLBundleService\nCore.discoverers = D\n");
		// With no announceTo ports the router only listens and no Core.announcers line is written.
		if (announceTo.length > 0)
			s.append("Core.announcers = " + announcers + "\n");
		return s + extra;
	}

	static Core start(File dir, String settings) throws Exception {
		dir.mkdirs();
		File f = new File(dir, "router.conf");
		Files.write(f.toPath(), settings.getBytes());
		Core core = new Core(f.getPath());
		core.start();
		return core;
	}

	static Process process(String settings) throws IOException {
		// Runs Core in a new JVM with this classpath; the argument is the path of a settings file.
		// Stderr is merged so that logLine sees all output.
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Core.class.getName(), settings)
				.redirectErrorStream(true).start();
	}

	/**
	 * Reads a router's log until the line that holds the prefix; returns the rest of it.
	 */
	static String logLine(Process p, String prefix) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			int i = line.indexOf(prefix);
			if (i >= 0)
				return line.substring(i + prefix.length());
		}
		// The output ended, so the process exited, before any line held the prefix.
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for at most 20 s; fail throws, so the loop never outlives the
		// deadline.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * A client of the API port, written from the README's protocol section.
	 */
	static class Client {
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		long magic;
		int major, minor;
		String nodeID;
		int len;

		Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A frame that never comes ends the test with a SocketTimeoutException instead of
			// hanging it.
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// Greeting: 8-byte magic, 4-byte major and minor versions, then the node ID with a
			// length prefix.
			magic = in.readLong();
			major = in.readInt();
			minor = in.readInt();
			nodeID = new String(bytes());
		}

		/**
		 * Sends a frame; a String or byte[] field goes as a 4-byte length and the bytes, an
		 * Integer as 4 bytes, a Long or Double as 8, a Byte as 1.
		 */
		void send(int type, Object... fields) throws IOException {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			for (Object o : fields) {
				if (o instanceof String)
					o = ((String) o).getBytes();
				if (o instanceof byte[]) {
					d.writeInt(((byte[]) o).length);
					d.write((byte[]) o);
				} else if (o instanceof Integer) {
					d.writeInt((Integer) o);
				} else if (o instanceof Long) {
					d.writeLong((Long) o);
				} else if (o instanceof Double) {
					d.writeDouble((Double) o);
				} else {
					// Any other field type fails here with a ClassCastException.
					d.writeByte((Byte) o);
				}
			}
			// The length counts the 4-byte length and 4-byte type as well: one String field "svc"
			// (4 + 3 bytes) gives 15.
			out.writeInt(b.size() + 8);
			out.writeInt(type);
			b.writeTo(out);
			out.flush();
		}

		void publish(String service, boolean persistent, Object[]... frames) throws IOException {
			// START carries the service, a fixed tag and the persistence flag as one byte.
			send(APIClientSenderThread.MSG_START_MESSAGE, service, "tag", (byte) (persistent ? 1 : 0));
			for (Object[] f : frames)
				send((Integer) f[0], java.util.Arrays.copyOfRange(f, 1, f.length));
			send(APIClientSenderThread.MSG_END_MESSAGE);
		}

		byte[] bytes() throws IOException {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}

		/**
		 * Reads the next frame other than a keepalive: returns its type, leaves the body in in.
		 */
		int next() throws IOException {
			while (true) {
				len = in.readInt();
				int type = in.readInt();
				// Only a keepalive with an empty body is skipped.
				if (type != APIClientHandler.MSG_KEEPALIVE || len != 8)
					return type;
			}
		}

		/**
		 * Reads a whole delivered message: the service, then "key=value" for each part and
		 * "ns.key=value" for each metadata entry, in the order they came.
		 */
		List<String> message() throws IOException {
			List<String> ret = new ArrayList<String>();
			if (next() != APIClientSenderThread.MSG_START_MESSAGE)
				fail("expected START_MESSAGE");
			ret.add(new String(bytes()));
			// Skips the tag and the persistence byte of the START frame.
			bytes();
			in.readByte();
			for (int type = next(); type != APIClientSenderThread.MSG_END_MESSAGE; type = next()) {
				if (type == APIClientSenderThread.MSG_MESSAGE_METADATA) {
					byte[] ns = bytes();
					// Bytes left after the 8-byte header, the namespace's 4-byte length and the
					// namespace itself.
					for (int left = len - 12 - ns.length; left > 0; ) {
						byte[] key = bytes();
						int vt = in.readInt();
						// Value type 0 is a String, 1 a Long, any other a Double.
						Object v = vt == 0 ? new String(bytes()) : vt == 1 ? (Object) in.readLong() : in.readDouble();
						ret.add(new String(ns) + "." + new String(key) + "=" + v);
						// An entry takes 4 + key + 4 bytes plus its value. Key "k" with a Long
						// gives 8 + 1 + 8 = 17.
						left -= 8 + key.length + (vt == 0 ? 4 + v.toString().getBytes().length : 8);
					}
				} else {
					String key = new String(bytes());
					byte[] value = bytes();
					// For a path part the value names a file, and the result shows that file's
					// contents.
					ret.add(key + "=" + (type == APIClientSenderThread.MSG_MESSAGE_PART_PATH
							? "file:" + new String(Files.readAllBytes(new File(new String(value)).toPath()))
							: new String(value)));
				}
			}
			return ret;
		}
	}
}
