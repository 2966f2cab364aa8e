package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleReceivedEvent;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLOptimizedListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements a BundleLink using TCPCL.
 *
 */
public class TCPCLBundleLink extends BundleLink implements TCPCLListener, TCPCLOptimizedListener {

	/**
	 * The maxInMemSize value is read as a plain integer, without the k/M/G suffixes that
	 * getIntSetting accepts.
	 */
	public static final String SETTINGS_NS			= "TCPCLBundleLink";
	public static final String SETTINGS_IN_MEM_SIZE	= "maxInMemSize";
	public static final String TYPE					= "tcpcl";

	/**
	 * TCPCL handling object
	 */
	private TCPCLThread tcpcl			= null;

	/**
	 * Maximum size of a bundle to be kept in memory before writing to disk
	 */
	private int max_in_mem_size			= 0;

	/**
	 * Constructor for TCPCLBundleLink based on an already established
	 * connection to a remote peer. This is useful for passive links.
	 * @param core the Core
	 * @param neighbor the NetworkNeighbor
	 * @param in InputStream to the connection
	 * @param out OutputStream to the connection
	 */
	public TCPCLBundleLink(Core core, NetworkNeighbor neighbor, InputStream in, OutputStream out) {
		super(core, neighbor);
		try {
			// If the namespace is missing, this is only logged and the link starts with
			// max_in_mem_size 0.
			loadSettings(core.getSettings().getSettingsForNamespace(SETTINGS_NS));
		} catch (SettingsException e) {
			Util.log_verbose("Failed to get settings for '" + SETTINGS_NS + "' namespace." , this);
		}
		startTCPCL(in, out);
	}

	/**
	 * Constructor for TCPCLBundleLink which creates a connection to the peer.
	 * This is useful for active links.
	 * @param core the Core
	 * @param neighbor the NetworkNeighbor
	 */
	public TCPCLBundleLink(Core core, NetworkNeighbor neighbor) {
		super(core, neighbor);
		try {
			loadSettings(core.getSettings().getSettingsForNamespace(SETTINGS_NS));
		} catch (SettingsException e) {
			Util.log_verbose("Failed to get settings for '" + SETTINGS_NS + "' namespace." , this);
		}

		// Get the streams
		InputStream in = neighbor.getBundleInputStream(TYPE);
		OutputStream out = neighbor.getBundleOutputStream(TYPE);

		startTCPCL(in, out);

	}

	/**
	 * Initializes settings from the Settings instance.
	 * @param settings Settings to use
	 */
	private void loadSettings(Settings settings) {
		String memSizeStr = settings.getSetting(SETTINGS_IN_MEM_SIZE);
		if (memSizeStr != null) {
			try {
				// The value is parsed directly, so "64k" is ignored. Negative or unparsable values
				// leave the current value (0).
				int i = Integer.parseInt(memSizeStr);
				if (i >= 0) {
					this.max_in_mem_size = i;
				}
			} catch (NumberFormatException e) { }
		}
	}

	/**
	 * Internal helper method which starts the TCPCL handling object.
	 * @param in InputStream
	 * @param out OutputStream
	 */
	private void startTCPCL(InputStream in, OutputStream out) {

		// Local EID for the TCPCL
		String EID = super.core.getSCAMPIID().getEID();

		// Both streams are needed. Without them this returns early, no TCPCLThread is created and
		// start() reports the link broken.
		if (in == null || out == null) {
			Util.log_error("Couldn't get streams from the neighbor.", this);
			return;
		}

		// Create TCPCLThread
		tcpcl = new TCPCLThread(EID, in, out);
		// Configured here, before start() hands tcpcl to its thread.
		tcpcl.setMaxMemSize(this.max_in_mem_size);

		tcpcl.addListener(this);
		tcpcl.addOptimizedListener(this);

		tcpcl.setStorageDir(super.core.getTmpDir());
	}

	public void start() {
		if (tcpcl == null) {
			super.linkBroken();
			return;
		}
		// Daemon thread, so an open link does not keep the JVM running.
		Thread t = new Thread(tcpcl, "TCPCL Bundle Link");
		t.setDaemon(true);
		t.start();
		Util.log_verbose("Started a thread for TCPCL.", this);
	}

	@Override
	public String toString() {
		return "TCPCL link to: " + super.neighbor.toString() + ", TCPCLThread: " + tcpcl;
	}

	@Override
	public void sendBundle(CoreBundle bundle) {
		try {
			// The bundle is passed as the state object and comes back in bundleACKed or
			// bundleRejected, which is why those methods cast it.
			tcpcl.sendBundle(bundle.getInputStream(), bundle);
		} catch (IOException e) {
			super.bundleRejected(bundle);
		}
	}

	public void bundleACKed(TCPCLThread thread, Object state) {
		Util.log_verbose("TCPCL bundle ACKed.", this);
		super.bundleSent((CoreBundle)state);
	}

	public void bundleRejected(TCPCLThread tcpcl, Object state) {
		Util.log_verbose("TCPCL bundle refused.", this);
		super.bundleRejected((CoreBundle)state);
	}

	/**
	 * Success is reported only through bundleACKed, not on send.
	 */
	public void bundleSent(TCPCLThread thread, Object state) { }

	public void connected(TCPCLThread thread) {
		Util.log_verbose("TCPCL connected.", this);

		if (neighbor.getID() == null) {
			Util.log_verbose("Resolving SCAMPI ID from TCPCL EID.", this);
			String EID = tcpcl.getRemoteEID();
			if (EID != null) {
				Util.log_verbose("Found EID: " + EID, this);
				EID = EID.replaceAll("dtn://", "");
				Util.log_verbose("Resulting SCAMPI ID: " + EID + ".", this);
				super.neighbor.setID(EID);
				super.core.resolvedNeighborID(super.neighbor);
			} else {
				Util.log_error("TCPCL didn't get remote EID", this);
			}
		}

		// Runs after the ID has been resolved, or after resolution has failed.
		super.connected();
	}

	public void connectionClosed(TCPCLThread thread) {
		super.linkBroken();
	}

	/**
	 * Received bundles reach the core only through gotBundle_memory and gotBundle_file.
	 */
	public void gotBundle(byte[] bundle) { }

	public void gotBundle(TCPCLThread thread, InputStream bundle) { }

	public void shutdown(TCPCLThread thread) { }

	public void gotBundle_memory(TCPCLThread tcpcl, byte[] bundle) {
		Util.log_verbose("TCPCL got bundle (memory).", this);

		BundleReceivedEvent e = getBundleReceivedEvent();
		e.setBundle(bundle);

		super.core.enqueueEvent(e);
	}

	public void gotBundle_file(TCPCLThread tcpcl, File bundle) {
		Util.log_verbose("TCPCL got bundle (file).", this);

		BundleReceivedEvent e = getBundleReceivedEvent();
		e.setBundle(bundle);

		e.setStackTrace(Thread.currentThread().getStackTrace());

		super.core.enqueueEvent(e);
	}

	private BundleReceivedEvent getBundleReceivedEvent() {
		// The event comes from the core's event cache and is refilled on every call.
		BundleReceivedEvent e = (BundleReceivedEvent) super.core.getEventCache().getObject(BundleReceivedEvent.class, 1000);
		e.setCore(super.core);
		e.setNeighbor(super.neighbor);
		return e;
	}

}
