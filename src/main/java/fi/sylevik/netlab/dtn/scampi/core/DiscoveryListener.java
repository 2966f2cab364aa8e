/*
 * Callbacks for neighbors found and lost, each tagged with the Discoverer that reported it.
 */
package fi.sylevik.netlab.dtn.scampi.core;

public abstract interface DiscoveryListener {
    
    public void notifyNeighborFound(Discoverer discoverer, NetworkNeighbor neighbor);
    public void notifyNeighborLost(Discoverer discoverer, NetworkNeighbor neighbor);
    
}
