package fi.sylevik.netlab.dtn.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An RFC 5050 (version 6) bundle: the primary block with its dictionary, RFC 6258 metadata
 * extension blocks (type 8, body = SDNV metadata type, then the data) and the payload block
 * (type 1), which is always kept last. Fragments and custody are not supported; the custodian is
 * always written as "dtn:none" and EID references of blocks read in are dropped.
 */
public class Bundle {

	private static final int BLOCK_PAYLOAD = 1;
	private static final int BLOCK_METADATA = 8;
	/**
	 * Set on the final block only. getInputStream sets it from block order and drops any stored
	 * copy.
	 */
	private static final long FLAG_LAST_BLOCK = 0x08;
	/**
	 * EID references are never written, so this flag is cleared on output. On input the references
	 * are read past and dropped.
	 */
	private static final long FLAG_EID_REFS = 0x40;
	private static final String NONE = "dtn:none";
	/** Seconds from 1970-01-01 to 2000-01-01, the start of DTN time. */
	private static final long DTN_EPOCH = 946684800L;
	/**
	 * Shared by every bundle in this JVM. It starts at 0 and only setCreationTimestampToNow
	 * advances it.
	 */
	private static final AtomicLong next_seq_no = new AtomicLong();

	/**
	 * A canonical block whose body is held in memory.
	 */
	public static class BundleBlock {
		public int type;
		public long flags;
		private byte[] body;

		public BundleBlock(int type, long flags, byte[] body) {
			this.type = type;
			this.flags = flags;
			this.body = body;
		}

		/**
		 * A new stream over the whole body.
		 */
		public InputStream getBody() { return new ByteArrayInputStream(body); }

		public long getBodySize() { return body.length; }
	}

	/**
	 * A block whose body stays in a file, at offset, length bytes long. A file that cannot be
	 * opened gives a stream whose first read throws.
	 */
	public static class FileBackedBundleBlock extends BundleBlock {
		public File body_file;
		public long offset;
		public long length;

		public FileBackedBundleBlock(int type, long flags, File body_file, long offset, long length) {
			// No body in memory. getBody and getBodySize are overridden, so the null body is never
			// read.
			super(type, flags, null);
			this.body_file = body_file;
			this.offset = offset;
			this.length = length;
		}

		public InputStream getBody() {
			try {
				FileInputStream in = new FileInputStream(body_file);
				// Positions the file, then Window stops reads after length bytes. Example: offset
				// 100, length 50 gives file bytes 100 to 149.
				in.getChannel().position(offset);
				return new Window(in, 0, length);
			} catch (IOException e) {
				fi.sylevik.netlab.net.Util.log_error("Cannot read block body (" + e.getMessage() + ").", this);
				// The failure is put off until the first read, so getInputStream only throws when
				// the serialized bundle reaches this body.
				return new InputStream() {
					public int read() throws IOException { throw e; }
				};
			}
		}

		public long getBodySize() { return length; }
	}

	/**
	 * Passes on the bytes of a stream from position pos up to end, counting pos as it goes.
	 */
	private static class Window extends FilterInputStream {
		long pos, end;

		Window(InputStream in, long pos, long end) {
			super(in);
			this.pos = pos;
			this.end = end;
		}

		public int read() throws IOException {
			// Nothing past end is read, so bytes after the window stay in the underlying stream.
			int b = (pos < end) ? in.read() : -1;
			if (b >= 0)
				pos++;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (pos >= end)
				return -1;
			// The count is capped at what is left. The cast cannot overflow, since the minimum is
			// at most len.
			int n = in.read(b, off, (int) Math.min(len, end - pos));
			if (n > 0)
				pos += n;
			return n;
		}

		public long skip(long n) throws IOException {
			// Never skips a negative count. pos moves by the bytes actually skipped, so it keeps
			// matching the offset in the stream.
			long s = in.skip(Math.max(0, Math.min(n, end - pos)));
			pos += s;
			return s;
		}

		public int available() throws IOException { return (int) Math.min(in.available(), end - pos); }

		/**
		 * Marking is refused because a reset would put pos out of step with the stream.
		 */
		public boolean markSupported() { return false; }
	}

	/** The metadata blocks in the order added, then the payload block. */
	protected Vector<BundleBlock> bundleBlocks = new Vector<BundleBlock>();
	private long proc_flags = 0;
	/**
	 * Each EID must contain a colon; getPrimaryBlock splits it at the first one.
	 */
	private String source = NONE, destination = NONE, report_to = NONE;
	private long creation_time = 0, creation_seq_no = 0, lifetime = 0;

	/**
	 * Bundle must not be fragmented (0x04), normal priority (0x80).
	 */
	public void setDefaultProcFlags() { proc_flags = 0x84; }

	public void setSourceEID(String eid) { source = eid; }

	public String getSourceEID() { return source; }

	public void setDestinationEID(String eid) { destination = eid; }

	public String getDestinationEID() { return destination; }

	public void setReportToEID(String eid) { report_to = eid; }

	/**
	 * Seconds since 2000-01-01, with the next sequence number of this JVM, so two bundles made in
	 * one second differ.
	 */
	public void setCreationTimestampToNow() {
		// Unix seconds minus DTN_EPOCH. Example: Unix time 946684860 gives 60.
		creation_time = System.currentTimeMillis() / 1000 - DTN_EPOCH;
		creation_seq_no = next_seq_no.getAndIncrement();
	}

	public void setCreationTimestampSeqNo(long seq_no) { creation_seq_no = seq_no; }

	/** In seconds. */
	public void setLifeTime(long lifetime) { this.lifetime = lifetime; }

	/**
	 * SHA-1 over the source EID, creation time and sequence number, so every node holding this
	 * bundle computes the same 20 bytes.
	 */
	public byte[] getUniqueIDBytes() {
		// Creation time in bytes 0-7, sequence number in 8-15, hashed after the source EID bytes.
		// Changing this order changes the ID on every node.
		byte[] b = new byte[16];
		fi.sylevik.netlab.net.Util.write8Bytes(b, 0, creation_time);
		fi.sylevik.netlab.net.Util.write8Bytes(b, 8, creation_seq_no);
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(source.getBytes(StandardCharsets.UTF_8));
			return sha.digest(b);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // every Java platform has SHA-1
		}
	}

	public String getUniqueID() { return fi.sylevik.netlab.net.Util.toHexString(getUniqueIDBytes()); }

	/**
	 * The body starts with the SDNV metadata type. It goes before the payload block.
	 */
	public void addMetadataBlock(byte[] body, int flags) {
		int i = bundleBlocks.size();
		// Keeps the payload block last. Without this step the metadata block would follow the
		// payload.
		if (i > 0 && bundleBlocks.lastElement().type == BLOCK_PAYLOAD)
			i--;
		bundleBlocks.add(i, new BundleBlock(BLOCK_METADATA, flags, body));
	}

	public Vector<BundleBlock> getMetadataBlocks() { return getMetadataBlocks(-1); }

	/**
	 * The metadata blocks whose body starts with the SDNV metadataType; all of them when it is
	 * negative.
	 */
	public Vector<BundleBlock> getMetadataBlocks(int metadataType) {
		Vector<BundleBlock> ret = new Vector<BundleBlock>();
		for (BundleBlock b : bundleBlocks) {
			if (b.type != BLOCK_METADATA)
				continue;
			if (metadataType >= 0) {
				// Each check opens its own stream over the body. A body that cannot be read is
				// skipped, not returned.
				try (InputStream in = b.getBody()) {
					// A truncated SDNV gives -1, which never equals a type of 0 or more, so such a
					// block is skipped.
					if (Util.parseSDNV(in) != metadataType)
						continue;
				} catch (IOException e) {
					continue;
				}
			}
			ret.add(b);
		}
		return ret;
	}

	public void setPayload(byte[] payload) { setPayloadBlock(new BundleBlock(BLOCK_PAYLOAD, 0, payload)); }

	/**
	 * The payload is read from the provider each time it is needed, never copied.
	 */
	public void setPayload(final InputStreamProvider provider) {
		setPayloadBlock(new BundleBlock(BLOCK_PAYLOAD, 0, null) {
			public InputStream getBody() { return provider.getInputStream(); }

			public long getBodySize() { return provider.getDataLength(); }
		});
	}

	private void setPayloadBlock(BundleBlock payload) {
		// There is at most one payload block. A new one replaces it and goes last.
		bundleBlocks.removeIf(b -> b.type == BLOCK_PAYLOAD);
		bundleBlocks.add(payload);
	}

	private BundleBlock getPayloadBlock() {
		for (BundleBlock b : bundleBlocks)
			if (b.type == BLOCK_PAYLOAD)
				return b;
		return null;
	}

	/** Empty when there is no payload block. */
	public InputStream getPayloadInputStream() {
		BundleBlock p = getPayloadBlock();
		return (p == null) ? new ByteArrayInputStream(new byte[0]) : p.getBody();
	}

	public long getPayloadSize() {
		BundleBlock p = getPayloadBlock();
		return (p == null) ? 0 : p.getBodySize();
	}

	/**
	 * Counts metadata bodies too. BundleCache uses this as a bundle's size.
	 */
	public long getTotalBodySize() {
		long size = 0;
		for (BundleBlock b : bundleBlocks)
			size += b.getBodySize();
		return size;
	}

	/**
	 * The serialized bundle. Block bodies are streamed as it is read; a body that cannot be read
	 * makes the read throw.
	 */
	public InputStream getInputStream() throws IOException {
		Vector<InputStream> parts = new Vector<InputStream>();
		parts.add(new ByteArrayInputStream(getPrimaryBlock()));
		for (int i = 0; i < bundleBlocks.size(); i++) {
			BundleBlock b = bundleBlocks.get(i);
			long last = (i == bundleBlocks.size() - 1) ? FLAG_LAST_BLOCK : 0;
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			h.write(b.type);
			// Stored last-block and EID-reference flags are dropped, and the last-block flag is
			// set by position. Example: stored flags 0x48 on a middle block are written as 0.
			h.write(Util.longToSDNV((b.flags & ~(FLAG_LAST_BLOCK | FLAG_EID_REFS)) | last));
			// Must equal the bytes getBody yields, or every later block is misframed.
			h.write(Util.longToSDNV(b.getBodySize()));
			parts.add(new ByteArrayInputStream(h.toByteArray()));
			// Bodies are opened now. SequenceInputStream closes each one as it moves past its end.
			parts.add(b.getBody());
		}
		return new SequenceInputStream(parts.elements());
	}

	/**
	 * Version, flags, block length, then the scheme and SSP offsets of destination, source,
	 * report-to and custodian, creation time and sequence number, lifetime and the dictionary,
	 * where each distinct string appears once, null-terminated.
	 */
	private byte[] getPrimaryBlock() throws IOException {
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		Map<String, Integer> offsets = new HashMap<String, Integer>();
		// Destination, source, report-to, then custodian, which is always NONE.
		for (String eid : new String[] { destination, source, report_to, NONE }) {
			int c = eid.indexOf(':');
			// Scheme, then SSP. The SSP keeps any further colons.
			for (String s : new String[] { eid.substring(0, c), eid.substring(c + 1) }) {
				// A string used twice is written once, and both offsets point to it. Example:
				// destination dtn:a with the others dtn:none gives "dtn\0a\0none\0" (11 bytes),
				// offsets 0,4 then 0,6 three times.
				Integer off = offsets.get(s);
				if (off == null) {
					offsets.put(s, off = dict.size());
					dict.write(s.getBytes(StandardCharsets.UTF_8));
					dict.write(0);
				}
				rest.write(Util.longToSDNV(off));
			}
		}
		// Dictionary length goes after lifetime, then the dictionary bytes.
		for (long v : new long[] { creation_time, creation_seq_no, lifetime, dict.size() })
			rest.write(Util.longToSDNV(v));
		dict.writeTo(rest);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(6);
		out.write(Util.longToSDNV(proc_flags));
		// Block length counts everything after this field.
		out.write(Util.longToSDNV(rest.size()));
		rest.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Reads a bundle written in file; a block body larger than threshold stays in the file as a
	 * FileBackedBundleBlock. A malformed bundle is logged and leaves this bundle empty.
	 *
	 * @return true when a whole bundle was read
	 */
	public boolean initFromFile(File file, long threshold) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(file);
		try {
			return init(new BufferedInputStream(in), file, threshold);
		} finally {
			// Close errors are ignored. File-backed blocks open the file again when read, so
			// closing here does not affect them.
			try { in.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Reads a bundle held in memory. A malformed bundle is logged and leaves this bundle empty.
	 *
	 * @return true when a whole bundle was read
	 */
	public boolean initFromBytes(byte[] data) {
		// The threshold is the data length, so every block is kept in memory. A block longer than
		// the data is reported as truncated.
		return init(new ByteArrayInputStream(data), null, data.length);
	}

	private boolean init(InputStream in, File file, long threshold) {
		bundleBlocks.clear();
		// Window with no end only counts bytes. pos is then the file offset of the next byte,
		// which FileBackedBundleBlock needs.
		Window w = new Window(in, 0, Long.MAX_VALUE);
		try {
			if (w.read() != 6)
				throw new IOException("Not a version 6 bundle.");
			proc_flags = sdnv(w);
			// The primary block is read whole first, so a field that runs past its stated length
			// ends the stream and fails.
			InputStream p = new ByteArrayInputStream(read(w, sdnv(w)));
			// Scheme and SSP offsets of destination, source, report-to and custodian. The
			// custodian pair is read but not kept.
			long[] off = new long[8];
			for (int i = 0; i < off.length; i++)
				off[i] = sdnv(p);
			creation_time = sdnv(p);
			creation_seq_no = sdnv(p);
			lifetime = sdnv(p);
			byte[] dict = read(p, sdnv(p));
			destination = eid(dict, off[0], off[1]);
			source = eid(dict, off[2], off[3]);
			report_to = eid(dict, off[4], off[5]);

			long flags = 0;
			// Blocks are read until one carries the last-block flag. Running out first fails.
			while ((flags & FLAG_LAST_BLOCK) == 0) {
				int type = w.read();
				if (type < 0)
					throw new EOFException("No last block.");
				flags = sdnv(w);
				// A count, then that many pairs of SDNVs, all skipped.
				if ((flags & FLAG_EID_REFS) != 0)
					for (long n = 2 * sdnv(w); n > 0; n--)
						sdnv(w);
				long len = sdnv(w);
				long keep = flags & ~(FLAG_LAST_BLOCK | FLAG_EID_REFS);
				if (len <= threshold) {
					bundleBlocks.add(new BundleBlock(type, keep, read(w, len)));
				} else if (file != null && w.pos + len <= file.length()) {
					bundleBlocks.add(new FileBackedBundleBlock(type, keep, file, w.pos, len));
					// skip may return less than asked, so it repeats until len bytes are passed.
					for (long n = len; n > 0; n -= w.skip(n));
				} else {
					throw new EOFException("Truncated block.");
				}
			}
			return true;
		} catch (IOException e) {
			fi.sylevik.netlab.net.Util.log_error("Malformed bundle (" + e.getMessage() + ").", this);
			// Every field is reset, so a partly read bundle never remains.
			bundleBlocks.clear();
			source = destination = report_to = NONE;
			proc_flags = creation_time = creation_seq_no = lifetime = 0;
			return false;
		}
	}

	private static long sdnv(InputStream in) throws IOException {
		long v = Util.parseSDNV(in);
		// parseSDNV's -1 becomes an exception, so callers never see a negative length or offset.
		if (v < 0)
			throw new EOFException("Truncated SDNV.");
		return v;
	}

	private static byte[] read(InputStream in, long len) throws IOException {
		// A body is held in one array, so it must fit an int length.
		if (len > Integer.MAX_VALUE)
			throw new IOException("Block too large.");
		byte[] b = new byte[(int) len];
		fi.sylevik.netlab.net.Util.streamToBytes(in, b, 0, b.length);
		return b;
	}

	/** Scheme and SSP, each a null-terminated string at its dictionary offset. */
	private static String eid(byte[] dict, long scheme, long ssp) throws IOException {
		return string(dict, scheme) + ":" + string(dict, ssp);
	}

	private static String string(byte[] dict, long off) throws IOException {
		if (off >= dict.length)
			throw new IOException("Dictionary offset out of range.");
		// The string ends at the first zero byte, or at the end of the dictionary.
		int end = (int) off;
		while (end < dict.length && dict[end] != 0)
			end++;
		return new String(dict, (int) off, end - (int) off, StandardCharsets.UTF_8);
	}
}
