package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class for sending data from the core to an API client.
 *
 */
public class APIClientSenderThread implements Runnable {

	/////////////////////////////
	// START API MESSAGE TYPES //
	/////////////////////////////

	public static int MSG_START_MESSAGE = 105;
	public static int MSG_END_MESSAGE = 106;
	public static int MSG_MESSAGE_PART_BYTES = 107;
	public static int MSG_MESSAGE_PART_PATH = 108;
	public static int MSG_MESSAGE_PART_STR = 109;
	public static int MSG_MESSAGE_METADATA = 110;

	public static int METADATA_TYPE_STR = 0;
	public static int METADATA_TYPE_LONG = 1;
	public static int METADATA_TYPE_DOUBLE = 2;

	public static int MSG_HOST_DISCOVERY = 111;

	///////////////////////////
	// END API MESSAGE TYPES //
	///////////////////////////

	/**
	 * How often keepalive messages should be sent.
	 */
	public static long KEEPALIVE_INTERVAL = 30 * 1000;

	/**
	 * The timed keepaliver.
	 */
	private class KeepaliveTimerTask extends TimerTask {

		private APIClientSenderThread sender = null;

		public KeepaliveTimerTask(APIClientSenderThread sender) {
			this.sender = sender;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			if (this.sender != null) {
				// The timer thread only enqueues. All writes to the stream happen on the sender
				// thread, so a keepalive cannot land inside another frame.
				KeepaliveSendingTask task = new KeepaliveSendingTask();
				this.sender.enqueueTask(task);
			}
		}
	}

	/**
	 * Abstract representation of a task for this thread to run.
	 *
	 */
	public abstract class APIClientSenderTask {

		/**
		 * The task method.
		 *
		 * @param out An OutputStream to send data to.
		 * @throws Exception Upon failure.
		 */
		public abstract void send(OutputStream out) throws Exception;
	}

	/**
	 * The most simple task: send a keepalive message.
	 *
	 */
	private class KeepaliveSendingTask extends APIClientSenderTask {

		/**
		 * Simple constructor; nothing interesting to do here.
		 */
		private KeepaliveSendingTask() {
			/* NOP */
		}

		/*
		 * (non-Javadoc)
		 * @see fi.sylevik.netlab.dtn.scampi.core.APIClientSenderThread.APIClientSenderTask#send(java.io.OutputStream)
		 */
		@Override
		public void send(OutputStream out) throws Exception {
			// A keepalive is a bare 8-byte frame: a length of 8 followed by the type.
			byte[] buff = new byte[8];
			Util.write4Bytes(buff, 0, 8);
			Util.write4Bytes(buff, 4, APIClientHandler.MSG_KEEPALIVE);
			out.write(buff);
		}
	}

	/**
	 * The slightly more complicated task of sending the contact header.
	 *
	 */
	private class ContactHeaderSendingTask extends APIClientSenderTask {

		private String SCAMPI_ID = null;

		/**
		 * A simple constructor - just keep track of the passed instance
		 * identifier.
		 *
		 * @param ScampiID The instance identifier to send to the API
		 * 	client.
		 */
		public ContactHeaderSendingTask(String ScampiID) {
			SCAMPI_ID = ScampiID;
		}

		/*
		 * (non-Javadoc)
		 * @see fi.sylevik.netlab.dtn.scampi.core.APIClientSenderThread.APIClientSenderTask#send(java.io.OutputStream)
		 */
		@Override
		public void send(OutputStream out) throws Exception {
			// The contact header has no length or type prefix. The constructor enqueues it first
			// and the queue is FIFO, so it is always the first thing the sender thread writes.
			Util.write8Bytes(out, APIClientHandler.API_MAGIC);
			Util.write4Bytes(out, APIClientHandler.API_V_MAJOR);
			Util.write4Bytes(out, APIClientHandler.API_V_MINOR);
			Util.write4Bytes(out, SCAMPI_ID.getBytes().length);
			out.write(SCAMPI_ID.getBytes());
			Util.log_debug("Sent Contact Header.", this);
		}
	}

	/**
	 * The even more complicated task of sending a SCAMPI message.
	 *
	 */
	private class SCAMPIMsgSendingTask extends APIClientSenderTask {

		private SCAMPIMessageInternal message = null;
		private String service = null;

		/**
		 * A simple constructor; do nothing interesting right now.
		 *
		 * @param msg The message to send.
		 * @param service The identifier of the service to deliver the
		 * 	message to.
		 */
		public SCAMPIMsgSendingTask(SCAMPIMessageInternal msg, String service) {
			message = msg;
			this.service = service;
		}

		/*
		 * (non-Javadoc)
		 * @see fi.sylevik.netlab.dtn.scampi.core.APIClientSenderThread.APIClientSenderTask#send(java.io.OutputStream)
		 */
		@Override
		public void send(OutputStream out) {
			sendStartMsg(
				out, this.service, message.getAppTag(), message.isPersistent());

			Map<String, Map<String, Object>> metadata = message.getMetadata();
			Set<String> namespaces = metadata.keySet();

			for (String ns : namespaces) {
				try {
					Map<String, Object> ns_metadata = metadata.get(ns);
					if (ns_metadata != null && ns_metadata.size() != 0)
						sendMetadataMsg(out, ns, ns_metadata);
				} catch (IOException e) {
					// If the metadata cannot be encoded, the rest of the message is abandoned. No
					// end frame is sent and retain() is not called.
					return;
				}
			}

			Map<String, Object> parts = message.getAll();
			Collection<String> keys = parts.keySet();

			for (String key : keys) {
				Object o = parts.get(key);
				if (o == null)
					continue;

				// A File part sends only its absolute path, not its contents. Part types other
				// than File, String and byte[] are skipped without notice.
				if (o instanceof File) {
					String path = ((File)o).getAbsolutePath();
					sendFilePathPart(out, key, path);
				} else if (o instanceof String) {
					sendStringPart(out, key, (String)o);
				} else if (o instanceof byte[]) {
					sendByteArrayPart(out, key, (byte[])o);
				}
			}

			// retain() runs only after the end frame has been passed to the stream.
			sendEndMsg(out);
			message.retain();
		}

		private void sendByteArrayPart(
			OutputStream out, String key, byte[] bytes)
		{
			// The 16 covers four 4-byte fields: frame length, type, key length and data length. A
			// key "ab" with 3 data bytes gives 16 + 2 + 3 = 21. The length field counts itself.
			int msgLen = 16 + bytes.length + key.getBytes().length;
			byte[] buffer = new byte[msgLen];
			int i = 0;

			Util.write4Bytes(buffer, i, msgLen); i += 4;
			Util.write4Bytes(buffer, i, MSG_MESSAGE_PART_BYTES);
			i += 4;

			int keyLen = key.getBytes().length;
			Util.write4Bytes(buffer, i, keyLen); i += 4;
			System.arraycopy(key.getBytes(), 0, buffer, i, keyLen);
			i += keyLen;

			int bytesLen = bytes.length;
			Util.write4Bytes(buffer, i, bytesLen); i += 4;
			System.arraycopy(bytes, 0, buffer, i, bytesLen);
			i += bytesLen;

			send(out, buffer);
		}

		private void sendFilePathPart(OutputStream out, String key, String path) {
			int msgLen = 16 + path.getBytes().length + key.getBytes().length;
			byte[] buffer = new byte[msgLen];
			int i = 0;

			Util.write4Bytes(buffer, i, msgLen); i += 4;
			Util.write4Bytes(buffer, i, MSG_MESSAGE_PART_PATH); i += 4;

			int keyLen = key.getBytes().length;
			Util.write4Bytes(buffer, i, keyLen); i += 4;
			System.arraycopy(key.getBytes(), 0, buffer, i, keyLen);
			i += keyLen;

			int pathLen = path.getBytes().length;
			Util.write4Bytes(buffer, i, pathLen); i += 4;
			System.arraycopy(path.getBytes(), 0, buffer, i, pathLen);
			i += pathLen;

			send(out, buffer);
		}

		private void sendStringPart(OutputStream out, String key, String value) {
			int msgLen = 16 + value.getBytes().length + key.getBytes().length;
			byte[] buffer = new byte[msgLen];
			int i = 0;

			Util.write4Bytes(buffer, i, msgLen); i += 4;
			Util.write4Bytes(buffer, i, MSG_MESSAGE_PART_STR); i += 4;

			int keyLen = key.getBytes().length;
			Util.write4Bytes(buffer, i, keyLen); i += 4;
			System.arraycopy(key.getBytes(), 0, buffer, i, keyLen);
			i += keyLen;

			int strLen = value.getBytes().length;
			Util.write4Bytes(buffer, i, strLen); i += 4;
			System.arraycopy(value.getBytes(), 0, buffer, i, strLen);
			i += strLen;

			send(out, buffer);
		}

		private void sendStartMsg(
			OutputStream out, String service, String appTag, boolean persistent)
		{
			// The 17 is the 16 bytes of length, type and the two string-length fields, plus one
			// trailing persistence byte. Service "svc" with tag "t" gives 17 + 3 + 1 = 21.
			int msgLen = 17 + service.getBytes().length + appTag.getBytes().length;
			byte[] buffer = new byte[msgLen];
			int i = 0;

			Util.write4Bytes(buffer, i, msgLen); i += 4;
			Util.write4Bytes(buffer, i, MSG_START_MESSAGE); i += 4;
			int servLen = service.getBytes().length;
			Util.write4Bytes(buffer, i, servLen); i += 4;
			System.arraycopy(service.getBytes(), 0, buffer, i, servLen);
			i += servLen;

			Util.write4Bytes(buffer, i, appTag.getBytes().length); i += 4;
			System.arraycopy(appTag.getBytes(), 0, buffer, i, appTag.getBytes().length);
			i += appTag.getBytes().length;
			if (persistent)
				buffer[i] = 1;
			else
				buffer[i] = 0;

			send(out, buffer);
		}

		private void sendEndMsg(OutputStream out) {
			int msgLen = 8;
			byte[] buffer = new byte[msgLen];
			int i = 0;

			Util.write4Bytes(buffer, i, msgLen); i += 4;
			Util.write4Bytes(buffer, i, MSG_END_MESSAGE); i += 4;

			send(out, buffer);
		}

		private void
		sendMetadataMsg(
			OutputStream out, String namespace,
			Map<String, Object> metadata) throws IOException
		{
			Collection<String> keys = metadata.keySet();
			if (keys.size() == 0)
				return;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			// This is a placeholder. Entries vary in size, so the whole frame is buffered first
			// and the real length is patched in at offset 0 below.
			Util.write4Bytes(bout, 0);
			Util.write4Bytes(bout, MSG_MESSAGE_METADATA);
			Util.write4Bytes(bout, namespace.getBytes().length);
			bout.write(namespace.getBytes());

			for (String key : keys) {
				// Entries that are null or not a String, Long or Double are dropped whole, key
				// included, so the client never sees a key without a typed value.
				Object o = metadata.get(key);
				if (o == null)
					continue;
				else if (o instanceof String) {
					Util.write4Bytes(bout, key.getBytes().length);
					bout.write(key.getBytes());

					String sValue = (String)o;
					Util.write4Bytes(bout, METADATA_TYPE_STR);
					Util.write4Bytes(bout, sValue.getBytes().length);
					bout.write(sValue.getBytes());
				} else if (o instanceof Long) {
					Util.write4Bytes(bout, key.getBytes().length);
					bout.write(key.getBytes());

					Long lValue = (Long)o;
					Util.write4Bytes(bout, METADATA_TYPE_LONG);
					Util.write8Bytes(bout, lValue);
				} else if (o instanceof Double) {
					Util.write4Bytes(bout, key.getBytes().length);
					bout.write(key.getBytes());

					Double dValue = (Double)o;
					Util.write4Bytes(bout, METADATA_TYPE_DOUBLE);
					// Doubles go out as their raw 64-bit pattern, the same as the discovery
					// coordinates, so the client must rebuild them from bits.
					Util.write8Bytes(bout, Double.doubleToRawLongBits(dValue));
				}
			}

			byte[] msg = bout.toByteArray();
			Util.write4Bytes(msg, 0, msg.length);
			this.send(out, msg);
		}

		/**
		 * IOExceptions are logged here and not rethrown. A write failure in a message frame
		 * therefore never reaches the run loop's error handling, and the remaining frames are
		 * still attempted.
		 */
		private void send(OutputStream out, byte[] buffer) {
			try {
				out.write(buffer);
			} catch (IOException e) {
				Util.log("Failed to send buffer to API client (" +
					e.getMessage() + ")", this);
			}
		}
	}

	/**
	 * A task to send a neighbor discovery information message.
	 *
	 */
	private class DiscoveryUpdateSendingTask extends APIClientSenderTask {

		private NeighborController.DiscoveryRecord r = null;

		/**
		 * A simple constructor that doesn't do anything interesting; call!
		 *
		 * @param record The discovery record to send to the API client.
		 */
		public DiscoveryUpdateSendingTask(NeighborController.DiscoveryRecord record) {
			this.r = record;
		}

		/*
		 * (non-Javadoc)
		 * @see fi.sylevik.netlab.dtn.scampi.core.APIClientSenderThread.APIClientSenderTask#send(java.io.OutputStream)
		 */
		@Override
		public void send(OutputStream out) throws Exception {
			// The fixed fields come to 48 bytes, so an ID of length 5 gives 53. This frame is
			// written field by field straight to the stream, not buffered.
			int len = (
				4 //message length
				+ 4 //message type
				+ 4 //contact ID length
				+ this.r.ID.getBytes().length //actual contact ID
				+ 4 //hop count
				+ 8 //timestamp
				+ 8 //longitude
				+ 8 //latitude
				+ 8 //location accuracy
			);

			Util.write4Bytes(out, len);
			Util.write4Bytes(out, MSG_HOST_DISCOVERY);
			Util.write4Bytes(out, this.r.ID.getBytes().length);
			out.write(this.r.ID.getBytes());
			Util.write4Bytes(out, this.r.hopcount);
			Util.write8Bytes(out, this.r.timestamp);
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.r.longitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.r.latitude));
			Util.write8Bytes(out, Double.doubleToRawLongBits(this.r.locError));
		}
	}

	private List<APIClientSenderTask> task_queue =
		new LinkedList<APIClientSenderTask>();

	private boolean stop = false;
	private OutputStream out_stream = null;
	private APIClientHandler handler = null;
	private Timer keepalive_timer = null;

	/**
	 * A constructor. Do some initialization and enqueue up a task to
	 * send the contact header.
	 *
	 * @param handler The thus-far deployed client handler.
	 * @param out An OutputStream for sending data to the client.
	 * @param ScampiID The instance identifier to send to the API
	 * 	client via the SCAMPI contact header.
	 */
	public APIClientSenderThread(
		APIClientHandler handler, OutputStream out, String ScampiID)
	{
		this.handler = handler;
		this.out_stream = out;

		this.enqueueTask(new ContactHeaderSendingTask(ScampiID));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (this.out_stream == null)
			return;

		this.keepalive_timer =
			new Timer("APIClientSender Keepalive");
		// The first keepalive fires one full interval after start, then at a fixed rate.
		this.keepalive_timer.scheduleAtFixedRate(
			new KeepaliveTimerTask(this), KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);

		while (!stop) {
			APIClientSenderTask task = null;

			synchronized (this.task_queue) {
				// A single wait is enough. The size is rechecked after waking, and a wakeup with
				// nothing queued (stop, interrupt or spurious) ends with task == null and a fresh
				// test of stop.
				if (this.task_queue.size() == 0)
					try { this.task_queue.wait(); } catch (InterruptedException e) { continue; }

				if (this.task_queue.size() > 0)
					task = this.task_queue.remove(0);
			}

			if (task == null)
				continue;

			try {
				task.send(this.out_stream);
			} catch(SocketTimeoutException e) {
				/* NOP */
			} catch (Exception e) {
				this.handler.senderError(this, e);
				this.keepalive_timer.cancel();
				return;
			}
		}
		this.keepalive_timer.cancel();
	}

	/**
	 * Enqueue a new task to send a SCAMPIMessage.
	 *
	 * @param msg The SCAMPI message to send.
	 * @param service The service identifier to send the message to.
	 */
	public void sendSCAMPIMessage(SCAMPIMessageInternal msg, String service) {
		SCAMPIMsgSendingTask task = new SCAMPIMsgSendingTask(msg, service);
		this.enqueueTask(task);
	}

	/**
	 * Enqueue a new task to send a host discovery message.
	 *
	 * @param record The record of information about the contact
	 * 	recently discovered.
	 */
	public void sendDiscoveryUpdate(NeighborController.DiscoveryRecord record) {
		this.enqueueTask(new DiscoveryUpdateSendingTask(record));
	}

	/**
	 * Really just adds a task to the task queue.
	 *
	 * @param task The task to enqueue.
	 */
	public void enqueueTask(APIClientSenderTask task) {
		// Null tasks are ignored, so the run loop never has to handle them.
		if (task == null)
			return;
		synchronized (this.task_queue) {
			this.task_queue.add(task);
			// The notify happens under the queue lock so the waiting run loop cannot miss it.
			this.task_queue.notifyAll();
		}
	}

	/**
	 * Stop the whole business.
	 */
	public void stop() {
		this.stop = true;
		// The timer exists only once run() has begun; a run that begins after this cancels it.
		if (this.keepalive_timer != null)
			this.keepalive_timer.cancel();
		synchronized(this.task_queue) {
			// This wakes a run loop blocked on an empty queue so it can see stop and exit.
			this.task_queue.notifyAll();
		}
	}
}
