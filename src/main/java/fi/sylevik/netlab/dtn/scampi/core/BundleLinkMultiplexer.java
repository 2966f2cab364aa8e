package fi.sylevik.netlab.dtn.scampi.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Spreads one neighbour's bundles over its links. While it has no link, it keeps what is queued
 * and hands it on to the first link that comes; a removed link's unsent bundles go back to it.
 */
public class BundleLinkMultiplexer {

	private List<BundleLink> links = new ArrayList<BundleLink>();
	private List<BundleLink.Entry> pending = new LinkedList<BundleLink.Entry>();

	public BundleLinkMultiplexer() {
	}

	public void addBundleLink(BundleLink link) {
		if (links.contains(link))
			return;
		links.add(link);
		// Handed on in the order kept.
		for (BundleLink.Entry e : pending)
			link.enqueueBundle(e.bundle, e.priority);
		pending.clear();
	}

	public void removeBundleLink(BundleLink link) {
		if (links.remove(link)) {
			// Each drained entry goes to the first remaining link, or back to pending when none is
			// left.
			for (BundleLink.Entry e : link.drain())
				enqueueBundle(e.bundle, e.priority);
		}
	}

	/**
	 * Queues on the first link, or keeps the bundle until a link comes. Lower priority values go
	 * first.
	 */
	public void enqueueBundle(CoreBundle bundle, int priority) {
		if (!links.isEmpty()) {
			// Only the first link is used; others take bundles only once it is removed.
			links.get(0).enqueueBundle(bundle, priority);
			return;
		}
		// Pending keeps one entry per bundle. Links check for duplicates themselves.
		for (BundleLink.Entry e : pending) {
			if (e.bundle.equals(bundle))
				return;
		}
		pending.add(new BundleLink.Entry(bundle, priority));
	}

	public void removeFromQueue(CoreBundle bundle) {
		pending.removeIf(e -> e.bundle.equals(bundle));
		for (BundleLink l : links)
			l.removeFromQueue(bundle);
	}

	public int getLinkCount() {
		return links.size();
	}
}
