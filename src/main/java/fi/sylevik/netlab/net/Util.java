/*
 * Offers level-filtered logging to standard error and big-endian packing of 32- and 64-bit values
 * into byte arrays and streams. Every log method goes through print, which compares the message
 * level against a level read once from a system property. The stream helpers wrap the array
 * versions with a scratch buffer, and the stream readers rely on streamToBytes to fill that buffer
 * completely before decoding.
 */
package fi.sylevik.netlab.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Logging and big-endian byte helpers shared by the whole router.
 */
public class Util {

	public static final int LEVEL_ERROR = 0;
	public static final int LEVEL_NORMAL = 1;
	public static final int LEVEL_VERBOSE = 2;
	public static final int LEVEL_DEBUG = 3;

	/**
	 * Messages above this level are dropped; set with -Dnetlab.loglevel=0..3.
	 */
	private static final int LEVEL = Integer.getInteger("netlab.loglevel", LEVEL_NORMAL);

	private static void print(int level, String tag, String message, Object source) {
		// With the default LEVEL of 1, log_verbose (2) and log_debug (3) return here, while
		// log_error (0) and log (1) print.
		if (level > LEVEL)
			return;
		String name = (source == null) ? "" : " [" + source.getClass().getSimpleName() + "]";
		System.err.println(System.currentTimeMillis() + " " + tag + name + " " + message);
	}

	public static void log(String message, Object source) { print(LEVEL_NORMAL, "INFO", message, source); }

	public static void log_normal(String message, Object source) { print(LEVEL_NORMAL, "INFO", message, source); }

	public static void log_verbose(String message, Object source) { print(LEVEL_VERBOSE, "VERBOSE", message, source); }

	public static void log_debug(String message, Object source) { print(LEVEL_DEBUG, "DEBUG", message, source); }

	public static void log_debug(String message) { print(LEVEL_DEBUG, "DEBUG", message, null); }

	public static void log_error(String message, Object source) { print(LEVEL_ERROR, "ERROR", message, source); }

	public static void log_error(String message) { print(LEVEL_ERROR, "ERROR", message, null); }

	public static void write4Bytes(byte[] buffer, int offset, int value) {
		// Most significant byte first: i = 0 shifts by 24, so 0x01020304 is stored as 01 02 03 04.
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte) (value >>> (24 - 8 * i));
	}

	public static void write8Bytes(byte[] buffer, int offset, long value) {
		for (int i = 0; i < 8; i++)
			buffer[offset + i] = (byte) (value >>> (56 - 8 * i));
	}

	public static void write4Bytes(OutputStream out, int value) throws IOException {
		byte[] b = new byte[4];
		write4Bytes(b, 0, value);
		out.write(b);
	}

	public static void write8Bytes(OutputStream out, long value) throws IOException {
		byte[] b = new byte[8];
		write8Bytes(b, 0, value);
		out.write(b);
	}

	public static int read4Bytes(byte[] buffer, int offset) {
		// Keeps only the low 32 bits of the accumulated long, so bytes FF FF FF FF come back as -1
		// rather than 4294967295.
		return (int) readBytes(buffer, offset, 4);
	}

	public static long read8Bytes(byte[] buffer, int offset) {
		return readBytes(buffer, offset, 8);
	}

	public static int read4Bytes(InputStream in) throws IOException {
		byte[] b = new byte[4];
		streamToBytes(in, b, 0, 4);
		return read4Bytes(b, 0);
	}

	public static long read8Bytes(InputStream in) throws IOException {
		byte[] b = new byte[8];
		streamToBytes(in, b, 0, 8);
		return read8Bytes(b, 0);
	}

	private static long readBytes(byte[] buffer, int offset, int count) {
		long value = 0;
		// Masking with 0xFF stops a negative byte from sign-extending and overwriting the bits
		// already shifted in.
		for (int i = 0; i < count; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	/**
	 * Reads exactly len bytes into buffer at off, or throws.
	 */
	public static void streamToBytes(InputStream in, byte[] buffer, int off, int len) throws IOException {
		// A single read may return fewer bytes than asked for, so this loops until len reaches
		// zero; a negative count means the stream ended first.
		while (len > 0) {
			int n = in.read(buffer, off, len);
			if (n < 0)
				throw new EOFException("Unexpected end of stream.");
			off += n;
			len -= n;
		}
	}

	/**
	 * Uppercase hex, two characters per byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// Each byte is masked to 0..255 and padded to two digits, so {10, -1} becomes "0AFF".
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	/**
	 * Returns a port that is free on the given address now, or -1 when none could be found.
	 */
	public static int findUnusedEphemeralPort(InetAddress addr) {
		// Port 0 lets the system pick a free port; the socket closes on return, so another process
		// could take the port before the caller binds it.
		try (ServerSocket s = new ServerSocket(0, 1, addr)) {
			return s.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}
}
