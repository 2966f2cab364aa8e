/*
 * Applies a position reported for one ID to the core's discovery list: each record whose ID
 * matches gets the longitude, latitude and error, then is sent on with sendDiscoveryUpdate.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NeighborController;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;

/**
 * A neighbour told its position: it goes on that neighbour's discovery record, and the discovery
 * seekers are told.
 */
public class ReceivedPeerLocationEvent extends BaseEvent {
	private Core core = null;
	private String id = null;
	private double lon, lat, error;
	private SCAMPINeighbor neighbor = null;

	public void process() {
		for (NeighborController.DiscoveryRecord r : core.getDiscoveryList()) {
			// Every matching record is updated and sent, not just the first; with no match nothing
			// changes and no update is sent.
			if (r.ID.equals(id)) {
				r.longitude = lon;
				r.latitude = lat;
				r.locError = error;
				core.sendDiscoveryUpdate(r);
			}
		}
	}

	public void setCore(Core core) { this.core = core; }

	public void setID(String id) { this.id = id; }

	public void setLon(double lon) { this.lon = lon; }

	public void setLat(double lat) { this.lat = lat; }

	public void setError(double error) { this.error = error; }

	public void setNeighbor(SCAMPINeighbor neighbor) { this.neighbor = neighbor; }
}
