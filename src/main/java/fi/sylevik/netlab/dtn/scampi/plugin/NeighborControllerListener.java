package fi.sylevik.netlab.dtn.scampi.plugin;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController;

import java.util.List;

/**
 * Told by a NeighborController of what its peer reports in control bundles.
 */
public interface NeighborControllerListener {

	/**
	 * Longitude comes before latitude, as in Location.
	 */
	public void gotPeerLocation(String id, double lon, double lat, long time);

	public void gotPeerDiscoveryList(String id, List<NeighborController.DiscoveryRecord> list);
}
