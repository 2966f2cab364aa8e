/*
 * Reads framed requests from one API client connection and turns them into ServLib calls, while
 * the APIClientSenderThread made in the constructor writes back on the same connection. run owns
 * the read loop. When the stream fails, run stops the sender, closes both streams and reports the
 * client to ServLib. A publish spans several frames, so the message and its service are kept in
 * fields from START_MESSAGE until END_MESSAGE.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Serves one API client: reads its frames and passes them to ServLib, and owns the
 * APIClientSenderThread that writes to it. A frame is a 4-byte length that counts itself, a
 * 4-byte type and the fields; strings and byte fields are a 4-byte length and the bytes. A
 * publish is the frames the router delivers: START_MESSAGE, METADATA, the PART frames and
 * END_MESSAGE.
 */
public class APIClientHandler implements Runnable {

	/**
	 * Request types only a client sends; the publish frame types are taken from
	 * APIClientSenderThread instead.
	 */
	public static final int MSG_KEEPALIVE = 100;
	public static final int MSG_SEEK = 101;
	public static final int MSG_SEND = 102;
	public static final int MSG_DISCOVERY_REGISTRATION = 103;

	/**
	 * "SCAMPIAP" in ASCII, the first 8 bytes of the contact header.
	 */
	public static final long API_MAGIC = 0x5343414D50494150L;
	public static final int API_V_MAJOR = 1;
	public static final int API_V_MINOR = 0;

	private InputStream in = null;
	private OutputStream out = null;
	private ServLib servlib = null;
	private APIClientSenderThread sender = null;

	/**
	 * The message being built from publish frames, and its service; null outside a START_MESSAGE
	 * to END_MESSAGE run.
	 */
	private SCAMPIMessageInternal message = null;
	private String service = null;

	public APIClientHandler(InputStream in, OutputStream out, ServLib servlib, String nodeID) {
		this.in = in;
		this.out = out;
		this.servlib = servlib;
		this.sender = new APIClientSenderThread(this, out, nodeID);
	}

	public APIClientSenderThread getSender() {
		return sender;
	}

	public void run() {
		// The sender runs as a daemon, so it never holds the JVM open by itself; run stops it once
		// reading ends.
		Thread t = new Thread(sender, "APIClientSenderThread");
		t.setDaemon(true);
		t.start();
		try {
			byte[] header = new byte[8];
			while (true) {
				readFully(header);
				// The length includes the 8 header bytes, so 8 means an empty body and anything
				// less cannot be framed; a length of 20 gives a 12-byte body.
				int len = Util.read4Bytes(header, 0);
				if (len < 8)
					throw new IOException("Bad frame length " + len + ".");
				byte[] body = new byte[len - 8];
				readFully(body);
				// A frame whose fields do not match its type throws from the ByteBuffer reads, or
				// from a part frame with no message. The body was already read whole, so the
				// stream stays aligned and the next frame is read as usual.
				try {
					handleFrame(Util.read4Bytes(header, 4), ByteBuffer.wrap(body));
				} catch (RuntimeException e) {
					Util.log_error("Malformed frame from API client (" + e + ").", this);
				}
			}
		} catch (IOException e) {
			Util.log_verbose("API client gone (" + e.getMessage() + ").", this);
		}
		sender.stop();
		close();
		servlib.clientDead(this);
	}

	/**
	 * This only closes the streams; run stops the sender and reports to ServLib once a read fails.
	 */
	public void senderError(APIClientSenderThread sender, Exception e) {
		Util.log_verbose("Failed to write to API client (" + e.getMessage() + ").", this);
		close();
	}

	private void close() {
		try {
			// out is left open when closing in throws.
			in.close();
			out.close();
		} catch (IOException e) { }
	}

	/**
	 * Waits through socket timeouts, so a silent client stays connected.
	 */
	private void readFully(byte[] buffer) throws IOException {
		int off = 0;
		while (off < buffer.length) {
			int n;
			try {
				// After a timeout the bytes already read are kept, and the read is tried again at
				// the same offset.
				n = in.read(buffer, off, buffer.length - off);
			} catch (SocketTimeoutException e) {
				continue;
			}
			if (n < 0)
				throw new IOException("End of stream.");
			off += n;
		}
	}

	private static byte[] bytes(ByteBuffer b) {
		// ByteBuffer reads big-endian by default, so the 4-byte length comes most significant byte
		// first; a negative or too large length throws, and run logs it.
		byte[] ret = new byte[b.getInt()];
		b.get(ret);
		return ret;
	}

	private static String string(ByteBuffer b) {
		// Decoded with the platform's default charset.
		return new String(bytes(b));
	}

	private void handleFrame(int type, ByteBuffer b) {
		if (type == MSG_KEEPALIVE) {
			return;
		} else if (type == MSG_SEEK) {
			servlib.clientSeek(this, string(b));
		} else if (type == MSG_SEND) {
			// Fields come off the buffer in order: the service string, then the data bytes.
			String s = string(b);
			servlib.clientSendMessage(this, s, bytes(b));
		} else if (type == MSG_DISCOVERY_REGISTRATION) {
			servlib.clientDiscoveryRegistration(this);
		} else if (type == APIClientSenderThread.MSG_START_MESSAGE) {
			// The service comes first, then the app tag, then one byte that makes the message
			// persistent when it is non-zero.
			service = string(b);
			message = new SCAMPIMessageInternal(string(b));
			message.setPersistent(b.get() != 0);
		} else if (type == APIClientSenderThread.MSG_MESSAGE_METADATA) {
			String ns = string(b);
			// The rest of the frame is (key, 4-byte type, value) triples. An unknown type throws,
			// and the entries already put are kept.
			while (b.hasRemaining()) {
				String key = string(b);
				int valueType = b.getInt();
				if (valueType == APIClientSenderThread.METADATA_TYPE_STR)
					message.putMetadata(ns, key, string(b));
				else if (valueType == APIClientSenderThread.METADATA_TYPE_LONG)
					message.putMetadata(ns, key, b.getLong());
				else if (valueType == APIClientSenderThread.METADATA_TYPE_DOUBLE)
					message.putMetadata(ns, key, Double.longBitsToDouble(b.getLong()));
				else
					throw new IllegalArgumentException("metadata type " + valueType);
			}
		} else if (type == APIClientSenderThread.MSG_MESSAGE_PART_BYTES) {
			String key = string(b);
			message.putBinary(key, bytes(b));
		} else if (type == APIClientSenderThread.MSG_MESSAGE_PART_STR) {
			String key = string(b);
			message.putString(key, string(b));
		} else if (type == APIClientSenderThread.MSG_MESSAGE_PART_PATH) {
			String key = string(b);
			message.putFile(key, new File(string(b)));
		} else if (type == APIClientSenderThread.MSG_END_MESSAGE) {
			// The message is handed on and dropped, so part frames that follow without a new
			// START_MESSAGE fail on the null message.
			servlib.clientPublish(this, message, service);
			message = null;
		} else {
			Util.log_normal("Skipping API frame of unknown type " + type + ".", this);
		}
	}
}
