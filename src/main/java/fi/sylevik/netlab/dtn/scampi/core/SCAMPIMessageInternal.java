/*
 * Adds reference-counted lifetime and wire serialization to a SCAMPI message. retain and release
 * count holders; when the count drops to zero, cleanup deletes File-backed parts and marks the
 * message invalid. getMetadataBlocks encodes each non-empty metadata namespace as a separate byte
 * block. getInputStream lays every part out as a record of a 4-byte key length, the key bytes, an
 * 8-byte value length and the value. getSerializedSize sums those same record sizes without
 * opening any stream.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SCAMPIMessageInternal extends SCAMPIMessage
{
	private boolean released = false;
	/**
	 * Starts at zero, so a release with no prior retain takes it to -1 and runs cleanup
	 * immediately.
	 */
	private int ref_count = 0;

	public SCAMPIMessageInternal(String appTag)
	{
		super(appTag);
	}

	public SCAMPIMessageInternal()
	{

	}

	public boolean isValid()
	{ return !released; }

	public void retain() { ref_count++; }

	public void release()
	{
		// Once cleanup has run, later releases return here, so cleanup cannot run a second time.
		if (released)
			return;

		ref_count--;
		if (ref_count <= 0)
			cleanup();
	}

	private void cleanup()
	{
		Util.log_debug("Cleaning up.", this);

		Set<String> keys = parts.keySet();
		for (String key : keys)
		{
			Object value = parts.get(key);
			if (value instanceof File)
			{
				File f = (File) value;
				// Part files are deleted from disk before the map is cleared, so clearing parts
				// does not leave those files behind.
				f.delete();
			}
		}
		parts.clear();

		released = true;
	}

	public List<byte[]> getMetadataBlocks()
	{
		List<byte[]> ret = new LinkedList<byte[]>();
		Set<String> namespaces = metadata.keySet();

		try
		{
			for (String namespace : namespaces)
			{
				Map<String,Object> metadata = this.metadata.get(namespace);
				if (metadata == null || metadata.size() == 0)
					continue;

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				// Each block opens with the constant 152 encoded as an SDNV, followed by the
				// namespace length in 4 bytes and the namespace bytes in the platform default
				// charset.
				bout.write(fi.sylevik.netlab.dtn.common.Util.longToSDNV(152L));
				Util.write4Bytes(bout, namespace.getBytes().length);
				bout.write(namespace.getBytes());

				Set<String> keys = metadata.keySet();
				for (String key : keys)
				{
					Object o = metadata.get(key);
					if (o == null) continue;

					// Each entry is the key length, the key bytes, a one-byte type tag (0 string,
					// 1 long, 2 double) and the value. Strings carry a 4-byte length; longs and
					// doubles take a fixed 8 bytes. Null values and values of any other type are
					// skipped.
					if (o instanceof String)
					{
						String str = (String)o;
						Util.write4Bytes(bout, key.getBytes().length);
						bout.write(key.getBytes());
						bout.write(0);
						Util.write4Bytes(bout, str.getBytes().length);
						bout.write(str.getBytes());
					}
					else if (o instanceof Long)
					{
						Long lng = (Long)o;
						Util.write4Bytes(bout, key.getBytes().length);
						bout.write(key.getBytes());
						bout.write(1);
						Util.write8Bytes(bout, lng.longValue());
					}
					else if (o instanceof Double)
					{
						Double dbl = (Double)o;
						Util.write4Bytes(bout, key.getBytes().length);
						bout.write(key.getBytes());
						bout.write(2);
						Util.write8Bytes(bout, Double.doubleToRawLongBits
								(dbl.doubleValue()));
					}
				}

				ret.add(bout.toByteArray());
			}
		}
		catch (IOException e)
		{
			Util.log_error("Failed to generate metadata block. (" + e.getMessage()
					+ ")", this);
		}

		return ret;
	}

	public InputStream getInputStream()
	{
		Vector<InputStream> streams = new Vector<InputStream>();

		Object o;
		Map<String, Object> parts = this.getAll();
		Set<String> part_keys = parts.keySet();
		List<String> combine_list = new LinkedList<String>();
		int combine_list_size = 0;

		for (String key : part_keys)
		{
			o = parts.get(key);


			if (o instanceof String)
			{
				String str = (String)o;
				// Parts shorter than COMBINE_THRESHOLD are only noted here and packed into one
				// buffer after the loop. The size adds 12 header bytes plus the key and value
				// bytes; for example, key 'id' with a 5-byte value needs 4+2+8+5=19 bytes.
				if (str.length() < COMBINE_THRESHOLD)
				{
					combine_list.add(key);
					combine_list_size = combine_list_size + 4 + key.getBytes().length + 8 + str.getBytes().length;
				}
				else
				{
					if (!addByteStreamToSequence(key, str.getBytes(), streams))
					{
						Util.log_error("Failed to serialize SCAMPI message.", this);
						return null;
					}
				}
			}

			else if (o instanceof byte[])
			{
				byte b[] = (byte[])o;

				if (b.length < COMBINE_THRESHOLD)
				{
					combine_list.add(key);
					combine_list_size = combine_list_size + 4 + key.getBytes().length + 8 + b.length;
				}
				else
				{


					if (!addByteStreamToSequence(key, b, streams))
					{
						Util.log_error("Failed to serialize SCAMPI message.", this);
						return null;
					}
				}
			}
			else if (o instanceof File)
			{
				File f = (File)o;
				if (!addFileStreamToSequence(key, f, streams))
				{
					// Closing a sequence closes the part files already opened for it.
					try { new SequenceInputStream(streams.elements()).close(); }
					catch (IOException e) {}
					return null;
				}
			}

		}

		// Do we have any small parts to add?
		if (combine_list.size() > 0)
		{
			// Small parts are appended after all large and file parts, so their position in the
			// stream differs from the map's iteration order.
			byte[] comb_buff = new byte[combine_list_size];
			int i = 0;
			for (String key : combine_list)
			{
				// Reads from the same map again, so the map must be unchanged since the sizing
				// pass for these writes to fill comb_buff exactly.
				o = parts.get(key);
				if (o instanceof String)
				{
					String str = (String)o;
					i = i + writeHeader(comb_buff, i, key, str.getBytes().length);
					System.arraycopy(str.getBytes(), 0, comb_buff, i, str.getBytes().length);
					i = i + str.getBytes().length;
				}
				else if (o instanceof byte[])
				{
					byte b[] = (byte[])o;
					i = i + writeHeader(comb_buff, i, key, b.length);
					System.arraycopy(b, 0, comb_buff, i, b.length);
					i = i + b.length;
				}
			}
			streams.add(new ByteArrayInputStream(comb_buff));

		}

		// The caller owns the returned stream; closing it closes every remaining part stream in
		// turn.
		return new SequenceInputStream(streams.elements());
	}

	private boolean addByteStreamToSequence(String key, byte[] bytes,
											   Vector<InputStream> seq)
	{
		byte buff[] = getHeader(key, bytes.length);
		seq.add(new ByteArrayInputStream(buff));
		seq.add(new ByteArrayInputStream(bytes));
		// Always returns true; only the file variant can fail.
		return true;
	}

	private boolean addFileStreamToSequence(String key, File f,
												Vector<InputStream> seq)
	{
		byte buff[] = getHeader(key, f.length());
		seq.add(new ByteArrayInputStream(buff));

		try { seq.add(new FileInputStream(f)); }
		catch (FileNotFoundException e)
		{
			Util.log_error("Couldn't serialize SCAMPI message. " +
					"Message part file '" + f.getAbsolutePath() + "' not found. (" +
					e.getMessage() + ")", this);
			return false;
		}

		return true;
	}

	private byte[] getHeader(String key, long valueLen)
	{
		byte buff[] = new byte[4 + key.getBytes().length + 8];
		writeHeader(buff, 0, key, valueLen);
		return buff;
	}

	/**
	 * Returns the number of bytes written, which is always 12 plus the key's byte length; callers
	 * add this to their write position.
	 */
	private int writeHeader(byte buffer[], int pos, String key, long valueLen)
	{
		int i = pos;

		Util.write4Bytes(buffer, i, key.getBytes().length);
		i = i + 4;
		System.arraycopy(key.getBytes(), 0, buffer, i, key.getBytes().length);
		i = i + key.getBytes().length;
		Util.write8Bytes(buffer, i, valueLen);
		i = i + 8;

		return i - pos;
	}

	/**
	 * Must match the record layout of getInputStream. Metadata blocks are not counted here.
	 */
	public long getSerializedSize()
	{
		Object o;
		Map<String, Object> parts = this.getAll();
		Set<String> part_keys = parts.keySet();
		long total_size = 0;

		for (String key : part_keys)
		{
			o = parts.get(key);
			if (o instanceof String)
			{
				String str = (String)o;
				total_size = total_size + 4 + key.getBytes().length + 8 + str.getBytes().length;
			}
			else if (o instanceof byte[])
			{
				byte b[] = (byte[])o;
				total_size = total_size + 4 + key.getBytes().length + 8 + b.length;
			}
			else if (o instanceof File)
			{
				File f = (File)o;
				total_size = total_size + 4 + key.getBytes().length + 8 + f.length();
			}
		}

		return total_size;
	}


}
