/*
 * Turns an API client's message into a stored bundle in two stages. process checks that core,
 * message and service are set, then schedules a SCAMPIMessageSerializeTask on core's background
 * runner, so serialization and disk writes happen outside the event. The task builds a CoreBundle
 * addressed to the service and adds a payload-type block and the message's own metadata blocks. It
 * streams the bundle into a temporary .dat file and writes its headers to a matching .mdat file.
 * It then reloads a fresh CoreBundle from those files and enqueues an
 * APISCAMPIMessageSerializedEvent carrying it.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.common.InputStreamProvider;
import fi.sylevik.netlab.dtn.common.Util;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

public class APIClientPublishEvent extends BaseEvent {
	public static final int PRIORITY = 900;
	private Core core = null;
	private SCAMPIMessageInternal message = null;
	private String service = null;
	public APIClientPublishEvent() {
		this.core = null;
		this.message = null;
		this.service = null;
	}
	public void process() {
		// If any field is missing, process does nothing: no task is scheduled and nothing is
		// logged.
		if ((this.core == null) || (this.message == null) || 
			(this.service == null)) return;
		SCAMPIMessageSerializeTask task = new SCAMPIMessageSerializeTask(
			this.message, this.core, this.service);
		core.scheduleBackgroundTask(task);
	}
	/**
	 * Copies the three fields when it is built, so setter calls on the event after scheduling do
	 * not change a task that is already queued.
	 */
	private class SCAMPIMessageSerializeTask implements Runnable {
		private SCAMPIMessageInternal message = null;
		private Core core = null;
		private String service = null;
		private class SCAMPIMessageInputStreamProvider 
			implements InputStreamProvider {
			private SCAMPIMessageInternal message = null;
			public SCAMPIMessageInputStreamProvider(SCAMPIMessageInternal m) {
				this.message = m;
			}
			public long getDataLength() {
				return message.getSerializedSize(); 
			}
			public InputStream getInputStream() {
				return message.getInputStream();
			}
		}
		public SCAMPIMessageSerializeTask(SCAMPIMessageInternal message, Core core, 
			String service) {
			this.message = message;
			this.core = core;
			this.service = service;
		}
		public void run() {
			SCAMPIMessageInputStreamProvider stream_provider = 
				new SCAMPIMessageInputStreamProvider(this.message);
			String sourceEID = core.getSCAMPIID().getEID();
			String destEID = "dtn://scampi.service/" + service;

			CoreBundle b = new CoreBundle(null);
			b.setDefaultProcFlags();
			b.setSourceEID(sourceEID);
			b.setDestinationEID(destEID);
			b.setReportToEID(sourceEID);
			b.setCreationTimestampToNow();
			b.setLifeTime(message.getLifetime());
			b.setPayload(stream_provider);
			b.setAppTag(this.message.getAppTag());

			/* Add the payload type header. */
			String payload_type = "SCAMPIFramed";
			// Block body layout: the SDNV encoding of 153, then the name length as a 4-byte value,
			// then the name's bytes; for "SCAMPIFramed" the length field holds 12.
			// APIClientSeekEvent.isPayloadType reads this layout back.
			ByteArrayOutputStream meta_body = new ByteArrayOutputStream();
			try {
				meta_body.write(Util.longToSDNV(153L));
				fi.sylevik.netlab.net.Util.write4Bytes(meta_body, payload_type.length());
				meta_body.write(payload_type.getBytes());
			} catch (IOException e) { 
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" +
					e.getMessage() + ")", this);
				return;
			}
			b.addMetadataBlock(meta_body.toByteArray(), 0);

			List<byte[]> metadata_blocks = message.getMetadataBlocks();
			for (byte[] block : metadata_blocks)
				b.addMetadataBlock(block, 0);

			/* Dump the bundle to disk. */
			Random rng = new Random();
			// The random suffix names a pair of files in core's tmp directory: <name>.dat holds
			// the full serialized bundle and <name>.mdat holds its headers.
			String f_name = "bundle_serialized_"+
				rng.nextInt(Integer.MAX_VALUE);
			File tmp_file = new File(core.getTmpDir(), f_name + ".dat");
			File tmp_header_file = new File(core.getTmpDir(),
				f_name+".mdat");

			FileOutputStream fout = null;
			try { fout = new FileOutputStream(tmp_file); }
			catch (FileNotFoundException e) { 
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" +
					e.getMessage() + ")", this);
				return;
			}

			byte[] copy_buffer = new byte[10240];
			int r = -1;
			InputStream in = null;
			try { 
				in = b.getInputStream();
				while ((r = in.read(copy_buffer)) != -1) {
					if (r > 0)
						fout.write(copy_buffer, 0, r);
				}
			} catch (IOException e) { 
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage. (" +
					e.getMessage() + ")", this);
				try { in.close(); fout.close(); 
				} catch (IOException ex) { }
				// On a copy failure the partial .dat file is removed, so the task never reloads a
				// truncated bundle.
				tmp_file.delete();
				return;
			}

			try { fout.flush(); fout.close(); in.close(); }
			catch (IOException e) { }

			// A failed header write is only logged; the bundle is still reloaded from the .dat
			// file below.
			try { b.writeHeadersToFile(tmp_header_file); }
			catch (IOException e) { 
				fi.sylevik.netlab.net.Util.log_error("Failed to write CoreBundle header to disk. Non-fatal. ("+
					e.getMessage() + ")", this);
			}

			// Replaces the in-memory bundle with one read back from the file using core's file
			// backing threshold, then records the .dat file as its store file and the service it
			// was published to.
			b = new CoreBundle(null);
			try { b.initFromFile(tmp_file, core.getFileBackingThreshold()); } 
			catch (FileNotFoundException e) {
				fi.sylevik.netlab.net.Util.log_error("Failed to serialize SCAMPIMessage."+
					" File that I just created cannot be found. Something is"+
					" broken. ("+e.getMessage() + ")", this);
				return;
			}
			b.setStoreFile(tmp_file);
			b.setService(this.service);
			try {
				b.loadHeadersFromFile(tmp_header_file);
				b.setHeaderFile(tmp_header_file);
			} catch (IOException e) {
				fi.sylevik.netlab.net.Util.log_error("Failed to read CoreBundle header from disk. Non-fatal. ("+
					e.getMessage() + ")", this);
			}

			// PRIORITY here is this outer class's 900, which equals
			// APISCAMPIMessageSerializedEvent.PRIORITY; the message's persistent flag decides
			// which local cache that event uses.
			APISCAMPIMessageSerializedEvent e = (APISCAMPIMessageSerializedEvent) 
				core.getEventCache().getObject(APISCAMPIMessageSerializedEvent.class,
				PRIORITY);
			e.setBundle(b);
			e.setCore(this.core);
			e.setPersistent(message.isPersistent());
			core.enqueueEvent(e);
		}
	}
	public void setCore(Core core) { this.core = core; }
	public void setMessage(SCAMPIMessageInternal message) {
		this.message = message;
	}
	public void setService(String service) {
		this.service = service;	
	}
}
