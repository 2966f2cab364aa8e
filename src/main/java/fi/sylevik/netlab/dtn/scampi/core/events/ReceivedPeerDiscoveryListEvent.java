package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController.DiscoveryRecord;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

import java.util.List;

/**
 * A neighbour sent its discovery list: its records, other than this node's own, go one hop
 * further onto the Core's discovery list and to the discovery seekers.
 */
public class ReceivedPeerDiscoveryListEvent extends BaseEvent {
	private Core core = null;
	private List<DiscoveryRecord> list = null;
	private SCAMPINeighbor neighbor = null;

	public void process() {
		String own = core.getSCAMPIID().toString();
		for (DiscoveryRecord r : list) {
			// This node's own record is skipped, so it never learns itself through a peer.
			if (r.ID.equals(own))
				continue;
			// Copied so the received records keep their counts; a record at hop 1 at the peer is
			// stored here at hop 2.
			DiscoveryRecord copy = new DiscoveryRecord();
			copy.ID = r.ID;
			copy.hopcount = r.hopcount + 1;
			copy.timestamp = r.timestamp;
			copy.longitude = r.longitude;
			copy.latitude = r.latitude;
			copy.locError = r.locError;
			// The record is tagged with the neighbour it came through.
			core.addLearnedDiscoveryRecord(copy, neighbor.getID());
		}
	}

	public void setCore(Core core) { this.core = core; }

	public void setDiscoveryList(List<DiscoveryRecord> list) { this.list = list; }

	public void setNeighbor(SCAMPINeighbor neighbor) { this.neighbor = neighbor; }
}
