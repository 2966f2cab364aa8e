package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.Discoverer;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;

/**
 * A neighbour was found, by a discoverer or by connecting to us (no discoverer). Resolving its ID
 * starts the chain that ends in a bundle link.
 */
public class NeighborFoundEvent extends BaseEvent {
	private Core core = null;
	private NetworkNeighbor neighbor = null;
	private Discoverer discoverer = null;

	/**
	 * Needs core and neighbor set; the discoverer may stay null.
	 */
	public void process() {
		neighbor.resolveID(core);
	}

	public void setCore(Core core) { this.core = core; }

	public void setNeighbor(NetworkNeighbor neighbor) { this.neighbor = neighbor; }

	public void setDiscoverer(Discoverer discoverer) { this.discoverer = discoverer; }
}
