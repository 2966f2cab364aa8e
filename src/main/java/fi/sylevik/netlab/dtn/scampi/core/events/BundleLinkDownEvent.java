/*
 * Detaches a bundle link that went down from the SCAMPI neighbor it belongs to. process takes the
 * link's network neighbor and looks up the matching SCAMPINeighbor by its ID. It removes the link
 * from that neighbor's multiplexer if there is one, then reports the removal to the neighbor's
 * controller.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.BundleLink;
import fi.sylevik.netlab.dtn.scampi.core.BundleLinkMultiplexer;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

public class BundleLinkDownEvent extends BaseEvent {
	public static final int PRIORITY = 1000;
	private Core core = null;
	private BundleLink link = null;
	public BundleLinkDownEvent() {
		this.core = null;
		this.link = null;
	}
	public void process() {
		NetworkNeighbor nn = link.getNeighbor();
		SCAMPINeighbor snn = core.getSCAMPINeighbor(nn.getID());
		// If core has no SCAMPI neighbor for that ID, the error is logged and neither the
		// multiplexer nor the controller is told.
		if (snn == null) {
			Util.log_error("Couldn't get SCAMPI neighbor.", this);
			return;
		}
		BundleLinkMultiplexer multiplexer = snn.getMultiplexer();
		if (multiplexer != null)
			snn.getMultiplexer().removeBundleLink(link);
		NeighborController nc = snn.getController();
		nc.linkRemoved(link);
	}
	public Core getCore() {
		return this.core;
	}
	public void setCore(Core core) {
		this.core = core;
	}
	public BundleLink getLink() {
		return this.link;
	}
	public void setLink(BundleLink link) {
		this.link = link;
	}
}
