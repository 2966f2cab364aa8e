/*
 * Turns a stored bundle's payload into a SCAMPIMessageInternal and hands it to the clients seeking
 * the bundle's service. process() converts only when the bundle has no valid message yet, then
 * gives it to each seeker the bundle has not seen. convert() parses key/value frames, keeps small
 * values in memory, streams large ones to temp files and copies the bundle's metadata.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Rebuilds the message of a "SCAMPIFramed" bundle, once, and gives it to every client seeking its
 * service that has not seen it. A part of at least COMBINE_THRESHOLD bytes is written to a file
 * in the temp folder; smaller parts stay in memory.
 */
public class RequestConversionToSCAMPIMessageEvent extends BaseEvent {
	private Core core = null;
	private CoreBundle bundle = null;

	public void process() {
		// A bundle already marked for deletion is neither converted nor delivered.
		if (bundle.isToBeDeleted())
			return;
		if (bundle.getSCAMPIMessage() == null || !bundle.getSCAMPIMessage().isValid()) {
			try {
				bundle.setSCAMPIMessage(convert());
			} catch (IOException e) {
				Util.log_error("Failed to convert bundle to a message (" + e.getMessage() + ").", this);
				// On a read failure no message is set and no client is served.
				return;
			}
		}
		String dest = bundle.getDestinationEID();
		String service = dest.substring(dest.lastIndexOf('/') + 1);
		for (APIClientHandler h : core.getServiceSeekers(service)) {
			if (!bundle.hasSeen(h))
				core.giveSCAMPIMessageTo(h, service, bundle);
		}
	}

	/**
	 * Reads the parts as SCAMPIMessageInternal.getInputStream frames them.
	 */
	private SCAMPIMessageInternal convert() throws IOException {
		SCAMPIMessageInternal m = new SCAMPIMessageInternal(bundle.getAppTag() == null ? "" : bundle.getAppTag());
		try (InputStream in = bundle.getPayloadInputStream()) {
			byte[] len = new byte[4];
			// Each frame is a 4-byte key length, the key, an 8-byte value size and the value;
			// reading one byte first lets an end of stream between frames end the loop.
			while (in.read(len, 0, 1) == 1) {
				Util.streamToBytes(in, len, 1, 3);
				byte[] key = new byte[Util.read4Bytes(len, 0)];
				Util.streamToBytes(in, key, 0, key.length);
				long size = Util.read8Bytes(in);
				if (size < SCAMPIMessage.COMBINE_THRESHOLD) {
					byte[] value = new byte[(int) size];
					Util.streamToBytes(in, value, 0, value.length);
					m.putBinary(new String(key), value);
					continue;
				}
				File f = File.createTempFile("part_", ".dat", core.getTmpDir());
				try (OutputStream out = new FileOutputStream(f)) {
					byte[] buf = new byte[65536];
					while (size > 0) {
						// Reads at most 64 KiB or what remains, e.g. a 100000-byte value takes
						// 65536 then 34464 bytes.
						int n = in.read(buf, 0, (int) Math.min(buf.length, size));
						if (n < 0)
							throw new IOException("Message part ends early.");
						out.write(buf, 0, n);
						size -= n;
					}
				}
				m.putFile(new String(key), f);
			}
		}
		for (Map.Entry<String, Map<String, Object>> ns : bundle.getMetadata().entrySet()) {
			for (Map.Entry<String, Object> e : ns.getValue().entrySet())
				m.putMetadata(ns.getKey(), e.getKey(), e.getValue());
		}
		return m;
	}

	public void setBundle(CoreBundle bundle) { this.bundle = bundle; }

	public void setCore(Core core) { this.core = core; }
}
