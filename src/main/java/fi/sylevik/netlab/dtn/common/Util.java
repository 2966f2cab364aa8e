package fi.sylevik.netlab.dtn.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * SDNV (RFC 5050, section 4.1) helpers: 7 bits per byte, most significant first, the high bit
 * set on every byte but the last.
 */
public class Util {

	/**
	 * Returns the value, or -1 when the stream ends or fails before the last byte.
	 */
	public static long parseSDNV(InputStream in) {
		long value = 0;
		try {
			while (true) {
				int b = in.read();
				if (b < 0)
					return -1;
				// Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128. Bits shifted past 64 are lost.
				value = (value << 7) | (b & 0x7F);
				if ((b & 0x80) == 0)
					return value;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	public static byte[] longToSDNV(long value) {
		int len = 1;
		// One byte per 7 bits. Example: 128 needs two bytes, 0x81 0x00, and 0 is the single byte
		// 0x00.
		for (long v = value >>> 7; v != 0; v >>>= 7)
			len++;
		byte[] ret = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			ret[i] = (byte) ((value & 0x7F) | (i == len - 1 ? 0 : 0x80));
			value >>>= 7;
		}
		return ret;
	}
}
