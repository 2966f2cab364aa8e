package fi.sylevik.netlab.dtn.scampi.core;

import java.util.Collection;
import java.util.LinkedList;

/**
 * This class represents a neighbor node in the SCAMPI network infrastructure. A
 * "neighbor" is the SCAMPI-layer view of a destination. A neighbor may have any
 * number of (unique) network-layer neighbors ({@link NetworkNeighbor}) assigned to it. These
 * represent the actual network connections used to connect to the neighbor.
 */
public class SCAMPINeighbor
{
	private String ID = null;
	private NeighborController controller = null;
	private BundleLinkMultiplexer multiplexer = null;
	private Collection<NetworkNeighbor> network_neighbors = new LinkedList<NetworkNeighbor>();

	/**
	 * Creates a new SCAMPINeighbor object.
	 *
	 * @param core A reference to the Core object.
	 */
	public SCAMPINeighbor(Core core)
	{
		// The controller gets its back-reference before the constructor returns.
		multiplexer = new BundleLinkMultiplexer();
		controller = new NeighborController(core);
		controller.setNeighbor(this);
	}

	/**
	 * Returns the live collection, not a copy.
	 */
	public Collection<NetworkNeighbor> getNetworkNeighbors()
	{ return network_neighbors; }

	public BundleLinkMultiplexer getMultiplexer() { return multiplexer; }

	public void setController(NeighborController controller) { this.controller = controller; }

	public NeighborController getController() { return controller; }

	/**
	 * Duplicates are ignored via equals. A neighbor's links are handed to the multiplexer only
	 * here, so links it gains later are not added.
	 */
	public void addNetworkNeighbor(NetworkNeighbor neighbor)
	{
		if (!this.network_neighbors.contains(neighbor))
		{
			this.network_neighbors.add(neighbor);

			Collection<BundleLink> links = neighbor.getLinks();
			for (BundleLink l : links)
				this.multiplexer.addBundleLink(l);
		}
	}

	/**
	 * Does not remove the neighbor's links from the multiplexer.
	 */
	public void removeNetworkNeighbor(NetworkNeighbor neighbor)
	{ this.network_neighbors.remove(neighbor); }

	public void removeAllNetworkNeighbors()
	{ this.network_neighbors.clear(); }

	public void removeFromAllLinks(CoreBundle bundle)
	{ this.multiplexer.removeFromQueue(bundle); }

	/**
	 * A bundle blacklisted for this neighbor is never queued.
	 */
	public void addToAllLinks(CoreBundle bundle, int priority)
	{
		if (bundle.isBlacklisted(this))
			return;

		this.multiplexer.enqueueBundle(bundle, priority);
	}

	public void addBundleLink(BundleLink link)
	{ this.multiplexer.addBundleLink(link); }

	public String getID() { return ID; }

	public void setID(String iD) {	ID = iD; }

	public String toString()
	{
		return (ID + ": " + network_neighbors.size() + " contacts.");
	}

}
