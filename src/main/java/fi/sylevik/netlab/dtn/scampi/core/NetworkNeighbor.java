package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.discovery.BundleSupportRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes a neighbor that the SCAMPI core has discovered and connected to via
 * a network.
 */
public abstract class NetworkNeighbor {

	// The collection of bundle links established to this neighbor
	private Collection<BundleLink> links = new ArrayList<BundleLink>(10);

	/**
	 * Establishes input and output streams for bundle communication to the
	 * neighbor and notifies the core when they are ready. Implementation of
	 * this method depends on the network interface's capabilities.
	 * 
	 * @param core
	 *            the core that needs to know about the new streams
	 * @param type
	 *            the type of the connection
	 */
	public abstract void prepareBundleStreams(Core core, String type);

	/**
	 * Gets the input stream for the bundle connection to this neighbor. This
	 * method should be called as <code>prepareBundleStreams</code> reports that
	 * it has succeeded in creating these streams. Calling this method before
	 * these streams are established, will likely result in failure (return
	 * value of <code>null</code>).
	 * 
	 * @param type
	 *            the type of the connection
	 * @return the input stream or <code>null</code> if the stream hasn't been
	 *         established
	 */
	public abstract InputStream getBundleInputStream(String type);

	/**
	 * Gets the output stream for the bundle connection to this neighbor. This
	 * method should be called as <code>prepareBundleStreams</code> reports that
	 * it has succeeded in creating these streams. Calling this method before
	 * these streams are established, will likely result in failure (return
	 * <code>null</code>).
	 * 
	 * @param type
	 *            the type of the connection
	 * @return the output stream or <code>null</code> if the stream hasn't been
	 *         established
	 */
	public abstract OutputStream getBundleOutputStream(String type);

	/**
	 * Resolves the SCAMPI core ID of this neighbor.
	 * 
	 * @param core
	 *            the SCAMPI core that this neighbor should be resolved by
	 */
	public abstract void resolveID(Core core);

	/**
	 * Gets the core ID of this neighbor if it has been resolved or set already.
	 * 
	 * @return the neighbor's core ID or <code>null</code> if it hasn't been
	 *         resolved or set already
	 */
	public abstract String getID();

	/**
	 * Sets the core ID of this neighbor.
	 * 
	 * @param ID
	 *            the core ID or <code>null</code>
	 */
	public abstract void setID(String ID);

	/**
	 * Resolves the bundle support of this neighbor.
	 */
	public abstract void resolveBundleSupport(Core core);

	/**
	 * Gets the resolved bundle support as a collection of bundle support
	 * records.
	 * 
	 * @return the collection of bundle support records
	 */
	public abstract Collection<BundleSupportRecord> getBundleSupport();

	/**
	 * Determines if this neighbor and the Core should connect by exchanging
	 * bundles.
	 * 
	 * @param core
	 *            the core in question
	 * @param type
	 *            the type of the connection
	 * @return <code>true</code> if a connection should be made,
	 *         <code>false</code> if not
	 */
	public abstract boolean shouldConnect(Core core, String type);

	/**
	 * Gets the bundle links established to this neighbor.
	 * 
	 * @return the collection of bundle links to this neighbor
	 */
	public Collection<BundleLink> getLinks() {
		// Returns the live collection, not a copy. Code iterating it should synchronize on it the
		// way removeFromAllLinks and addToAllLinks do.
		return links;
	}

	/**
	 * Removes the given bundle from the multiplexing queues of all links that
	 * serve this neighbor.
	 * 
	 * @param b
	 *            the bundle to be removed
	 */
	public void removeFromAllLinks(CoreBundle b) {
		// The collection's monitor is held for the whole iteration, including each link's
		// removeFromQueue call.
		synchronized (links) {
			for (BundleLink link : links) {
				link.removeFromQueue(b);
			}
		}
	}

	/**
	 * Adds the given bundle to the multiplexing queues of all links that serve
	 * this neighbor with the given priority.
	 * 
	 * @param b
	 *            the bundle that will be added
	 * @param priority
	 *            the priority that the bundle will receive in the multiplexer
	 *            queue
	 */
	public void addToAllLinks(CoreBundle b, int priority) {
		synchronized (links) {
			for (BundleLink link : links) {
				// With several links the same bundle is queued on every one of them.
				link.enqueueBundle(b, priority);
			}
		}
	}

	/**
	 * Adds a link to the list of known links to this neighbor. If the given
	 * link has already been added, this method does nothing.
	 * 
	 * @param link
	 *            the link to be added
	 */
	public void addLink(BundleLink link) {
		// Duplicates are found with equals, so a link appears once and gets each bundle once from
		// addToAllLinks.
		synchronized (links) {
			if (!links.contains(link)) {
				links.add(link);
			}
		}
	}

	/**
	 * Removes a link from the list of known links to this neighbor. This method
	 * does nothing if the relative link is not associated with this network
	 * neighbor.
	 * 
	 * @param link
	 *            the link to be removed
	 */
	public void removeLink(BundleLink link) {
		synchronized (links) {
			links.remove(link);
		}
	}

	/**
	 * Removes all links from the list of known links to this neighbor.
	 */
	public void removeAllLinks() {
		synchronized (links) {
			links.clear();
		}
	}

}
