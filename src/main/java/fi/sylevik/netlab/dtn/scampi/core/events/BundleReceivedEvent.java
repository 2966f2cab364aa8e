/*
 * Takes one bundle from a neighbour, as bytes or as a file, and parses it into a CoreBundle.
 * process() then does one of three things: it drops the bundle, hands a control bundle to the
 * neighbour's controller, or stores it. A stored bundle is queued on every neighbour's links, and
 * for a service destination with local seekers a conversion event is enqueued.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;

/**
 * A bundle arrived from a neighbour, in memory or in a file of the temp folder. Control bundles go
 * to that neighbour's controller; others are stored unless already held, offered to every other
 * neighbour and converted for local clients seeking their service.
 */
public class BundleReceivedEvent extends BaseEvent {
	/**
	 * Bundles to this destination are control traffic: they go to the sending neighbour's
	 * controller and are never stored.
	 */
	public static final String CONTROL_EID = "dtn://scampi.control";
	public static final String SERVICE_EID_PREFIX = "dtn://scampi.service/";
	private Core core = null;
	private NetworkNeighbor neighbor = null;
	private byte[] bytes = null;
	private File file = null;
	private StackTraceElement[] trace = null;

	public void process() {
		SCAMPINeighbor sn = core.getSCAMPINeighbor(neighbor.getID());
		CoreBundle b = new CoreBundle(sn);
		boolean ok = false;
		if (bytes != null) {
			ok = b.initFromBytes(bytes);
		} else {
			try {
				ok = b.initFromFile(file, core.getFileBackingThreshold());
			} catch (FileNotFoundException e) {
				// A FileNotFoundException is only logged; ok stays false, so the bundle is dropped
				// below.
				Util.log_error("Received bundle file is gone (" + e.getMessage() + ").", this);
			}
			// Runs even when reading failed, so the bundle marked for deletion below still refers
			// to its file.
			b.setStoreFile(file);
		}
		// Clears the inputs so the event holds no bundle data after processing; a reused event
		// needs setBundle again.
		bytes = null;
		file = null;
		if (!ok || sn == null) {
			Util.log_error("Dropping a received bundle that cannot be read or has no neighbour.", this);
			b.setToBeDeleted(true);
			return;
		}
		String dest = b.getDestinationEID();
		if (CONTROL_EID.equals(dest)) {
			sn.getController().receivedControlBundle(b);
			b.setToBeDeleted(true);
			return;
		}
		// Checked before caching, so a bundle already held is neither stored nor forwarded twice.
		if (core.getBundleForID(b.getUniqueID()) != null) {
			Util.log_debug("Already have " + b.toOneLineString(), this);
			b.setToBeDeleted(true);
			return;
		}
		if (!core.getLocalCache().offerMessage(b)) {
			Util.log_error("Received bundle refused by the local cache.", this);
			b.setToBeDeleted(true);
			return;
		}
		Util.log_verbose("Stored " + b.toOneLineString(), this);
		Collection<SCAMPINeighbor> neighbors = core.getAllNeighbors();
		synchronized (neighbors) {
			for (SCAMPINeighbor n : neighbors)
				n.addToAllLinks(b, 1000);
		}
		if (dest != null && dest.startsWith(SERVICE_EID_PREFIX)) {
			b.setService(dest.substring(SERVICE_EID_PREFIX.length()));
			// Conversion is queued only if a local client seeks the service and the bundle has a
			// metadata block of type 153.
			if (core.hasAPIClientsForService(b.getService()) && !b.getMetadataBlocks(153).isEmpty()) {
				RequestConversionToSCAMPIMessageEvent e = (RequestConversionToSCAMPIMessageEvent)
					core.getEventCache().getObject(RequestConversionToSCAMPIMessageEvent.class, 950);
				e.setBundle(b);
				e.setCore(core);
				core.enqueueEvent(e);
			}
		}
	}

	public void setCore(Core core) { this.core = core; }

	public void setNeighbor(NetworkNeighbor neighbor) { this.neighbor = neighbor; }

	public void setBundle(byte[] bundle) { this.bytes = bundle; }

	public void setBundle(File bundle) { this.file = bundle; }

	/**
	 * Where the bundle was handed over; kept for debugging.
	 */
	public void setStackTrace(StackTraceElement[] trace) { this.trace = trace; }
}
