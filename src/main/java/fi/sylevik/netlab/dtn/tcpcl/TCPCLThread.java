package fi.sylevik.netlab.dtn.tcpcl;

import static fi.sylevik.netlab.dtn.common.Util.longToSDNV;
import static fi.sylevik.netlab.dtn.common.Util.parseSDNV;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One TCP convergence layer connection (RFC 7242, version 3) over a pair of streams.
 * run() exchanges the contact headers and then reads the peer's messages until the connection
 * ends. Bundles given to sendBundle are sent one after another by a sender thread, each one
 * waiting until the peer has acknowledged all of it. Every write goes through a single writer
 * thread, so messages never interleave and the reading side never blocks on the network when it
 * acknowledges a segment (two peers sending large bundles to each other would otherwise deadlock).
 */
public class TCPCLThread implements Runnable {

	private static final byte[] MAGIC = { 'd', 't', 'n', '!' };
	/**
	 * The message type is the high nibble; the low nibble holds flags.
	 */
	private static final int DATA_SEGMENT = 0x10, ACK_SEGMENT = 0x20, SHUTDOWN = 0x50;
	/**
	 * A bundle sent in one segment carries both, e.g. 0x13.
	 */
	private static final int START = 0x2, END = 0x1;
	/**
	 * 65536 bytes per data segment sent.
	 */
	private static final int SEGMENT_SIZE = 64 * 1024;

	private final String localEID;
	private final InputStream in;
	private final OutputStream out;
	private final List<TCPCLListener> listeners = new CopyOnWriteArrayList<TCPCLListener>();
	private final List<TCPCLOptimizedListener> optimizedListeners = new CopyOnWriteArrayList<TCPCLOptimizedListener>();
	private final ExecutorService sender = executor("TCPCL sender");
	private final ExecutorService writer = executor("TCPCL writer");
	/**
	 * Released when the contact headers were exchanged, or the connection closed.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);

	private int maxMemSize = 0;
	private File storageDir = null;
	/**
	 * Read from other threads through getRemoteEID and toString.
	 */
	private volatile String remoteEID = null;

	/**
	 * Bytes of the bundle being sent that the peer acknowledged, and whether the connection
	 * closed; guarded by this.
	 */
	private long acked = 0;
	private boolean closed = false;

	/**
	 * The bundle being received: its length so far, where its bytes go, and its file once it
	 * grew larger than maxMemSize.
	 */
	private long received = 0;
	private OutputStream sink = null;
	private File file = null;

	public TCPCLThread(String localEID, InputStream in, OutputStream out) {
		this.localEID = localEID;
		this.in = in;
		// Buffered so a message's parts leave in one flush; only the writer thread writes to it.
		this.out = new BufferedOutputStream(out);
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}

	public void setStorageDir(File storageDir) {
		this.storageDir = storageDir;
	}

	public void addListener(TCPCLListener listener) {
		listeners.add(listener);
	}

	public void addOptimizedListener(TCPCLOptimizedListener listener) {
		optimizedListeners.add(listener);
	}

	public String getRemoteEID() {
		return remoteEID;
	}

	/**
	 * Queues the bundle and returns at once; the listeners hear bundleACKed or bundleRejected
	 * with the given state.
	 */
	public void sendBundle(InputStream bundle, Object state) {
		// The sender has one thread, so bundles go one at a time in order and share the single
		// acked counter.
		sender.execute(() -> send(bundle, state));
	}

	public void run() {
		try {
			// Version 3, flags: request acknowledgments, keepalive interval 0 (none).
			byte[] eid = localEID.getBytes(StandardCharsets.UTF_8);
			// Queued before reading, so both peers can send their headers at the same time.
			write(MAGIC, new byte[] { 3, 1, 0, 0 }, longToSDNV(eid.length), eid);
			byte[] header = new byte[8];
			// Magic, version, flags and a 2-byte keepalive; the peer's flags and keepalive are
			// ignored.
			Util.streamToBytes(in, header, 0, header.length);
			if (!Arrays.equals(header, 0, 4, MAGIC, 0, 4) || header[4] != 3)
				throw new IOException("Not a TCPCL version 3 contact header.");
			eid = new byte[(int) readSDNV()];
			Util.streamToBytes(in, eid, 0, eid.length);
			remoteEID = new String(eid, StandardCharsets.UTF_8);
			// Released before the listeners run, so bundles queued earlier can start.
			ready.countDown();
			for (TCPCLListener l : listeners)
				l.connected(this);

			int h;
			// Ends on end of stream or SHUTDOWN; only SHUTDOWN tells the listeners.
			while ((h = in.read()) >= 0 && (h & 0xF0) != SHUTDOWN) {
				if ((h & 0xF0) == DATA_SEGMENT) {
					receiveSegment(h);
				} else if ((h & 0xF0) == ACK_SEGMENT) {
					// The acknowledgement is the total of bytes received for this bundle, so it
					// replaces the old value.
					long n = readSDNV();
					synchronized (this) {
						acked = n;
						notifyAll();
					}
				} else {
					// Any other type, keepalive included, ends the connection through close().
					throw new IOException("Unsupported message type " + (h >> 4) + ".");
				}
			}
			if (h >= 0)
				for (TCPCLListener l : listeners)
					l.shutdown(this);
		} catch (IOException e) {
			Util.log_error("TCPCL connection failed (" + e.getMessage() + ")", this);
		} finally {
			close();
		}
	}

	@Override
	public String toString() {
		return "TCPCLThread " + localEID + " <-> " + remoteEID;
	}

	private void receiveSegment(int flags) throws IOException {
		if ((flags & START) != 0) {
			// Every bundle starts in memory.
			received = 0;
			sink = new ByteArrayOutputStream();
		}
		byte[] data = new byte[(int) readSDNV()];
		Util.streamToBytes(in, data, 0, data.length);
		received += data.length;
		// Moves to a file once the total passes maxMemSize, copying what is in memory first. With
		// 100000, two 65536-byte segments give 131072 and move; with 0 every non-empty bundle goes
		// to a file.
		if (file == null && received > maxMemSize) {
			file = File.createTempFile("tcpcl", ".bundle", storageDir);
			OutputStream f = new FileOutputStream(file);
			((ByteArrayOutputStream) sink).writeTo(f);
			sink = f;
		}
		sink.write(data);
		// Queued on the writer, so reading never blocks on the network.
		write(new byte[] { ACK_SEGMENT }, longToSDNV(received));
		if ((flags & END) == 0)
			return;

		sink.close();
		// Built once and shared by all listeners.
		byte[] bundle = (file == null) ? ((ByteArrayOutputStream) sink).toByteArray() : null;
		for (TCPCLListener l : listeners) {
			if (bundle != null) {
				l.gotBundle(bundle);
			} else {
				// Each listener gets its own stream, closed when it returns.
				try (InputStream s = new FileInputStream(file)) {
					l.gotBundle(this, s);
				}
			}
		}
		for (TCPCLOptimizedListener l : optimizedListeners) {
			if (bundle != null)
				l.gotBundle_memory(this, bundle);
			else
				l.gotBundle_file(this, file);
		}
		// Not deleted here: the optimized listeners own it. Clearing it keeps close() from
		// deleting a delivered file.
		file = null;
	}

	private void send(InputStream bundle, Object state) {
		boolean acknowledged = false;
		try (bundle) {
			// Waits for the contact headers; after a close the writes fail and the bundle is
			// rejected.
			ready.await();
			long total = 0;
			int flags = START;
			// Reads one segment ahead so END goes on the last one; an empty bundle is sent as one
			// empty segment flagged START and END.
			byte[] data, next = bundle.readNBytes(SEGMENT_SIZE);
			do {
				data = next;
				next = bundle.readNBytes(SEGMENT_SIZE);
				if (next.length == 0)
					flags |= END;
				// Waits for each write, so at most one segment per bundle is queued in memory.
				write(new byte[] { (byte) (DATA_SEGMENT | flags) }, longToSDNV(data.length), data).get();
				total += data.length;
				// START goes only on the first segment.
				flags = 0;
			} while (next.length > 0);
			for (TCPCLListener l : listeners)
				l.bundleSent(this, state);
			synchronized (this) {
				// Waits until the peer has acknowledged every byte, or the connection closed.
				while (acked < total && !closed)
					wait();
				acknowledged = acked >= total;
				// Reset because acknowledgements count from zero for each bundle.
				acked = 0;
			}
		} catch (Exception e) {
			Util.log_error("Failed to send a bundle (" + e + ")", this);
		}
		// Every queued bundle gets exactly one of these, whatever failed.
		for (TCPCLListener l : listeners) {
			if (acknowledged)
				l.bundleACKed(this, state);
			else
				l.bundleRejected(this, state);
		}
	}

	/**
	 * Sends SHUTDOWN if it can within a second, closes the streams, fails the bundles still
	 * waiting for the peer and drops a bundle received only in part.
	 */
	private void close() {
		try {
			// Bounded so a stuck peer cannot hold up the close.
			write(new byte[] { SHUTDOWN }).get(1, TimeUnit.SECONDS);
		} catch (Exception e) { }
		try {
			in.close();
			out.close();
		} catch (IOException e) { }
		// Wakes senders waiting for acknowledgements; they see closed and report rejection.
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		// Releases senders still waiting for the contact headers.
		ready.countDown();
		// A partly received bundle in a file is deleted; one in memory is simply dropped.
		if (file != null) {
			try {
				sink.close();
			} catch (IOException e) { }
			file.delete();
		}
		for (TCPCLListener l : listeners)
			l.connectionClosed(this);
	}

	private Future<?> write(byte[]... parts) {
		// Runs on the single writer thread in the order submitted, so messages never interleave.
		return writer.submit(() -> {
			for (byte[] p : parts)
				out.write(p);
			out.flush();
			return null;
		});
	}

	private long readSDNV() throws IOException {
		long value = parseSDNV(in);
		// A negative value from parseSDNV means the stream ended.
		if (value < 0)
			throw new EOFException("Unexpected end of stream.");
		return value;
	}

	/**
	 * One daemon thread, started when there is work and ended when idle, runs the tasks in order.
	 */
	private static ExecutorService executor(String name) {
		// At most one thread, which ends after a second idle; the unbounded queue keeps tasks in
		// order, and daemon threads do not keep the JVM alive.
		return new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}
}
