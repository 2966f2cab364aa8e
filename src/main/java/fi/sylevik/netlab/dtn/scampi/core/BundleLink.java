package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleLinkConnectedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.BundleLinkDownEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * A connection to a neighbour that carries bundles. It keeps its own queue, lower priority values
 * first, and has one bundle in flight at a time; the queue is handled on the Core's event loop,
 * and sendBundle must not block.
 */
public abstract class BundleLink {

	/**
	 * A queued bundle with its priority.
	 */
	static class Entry {
		CoreBundle bundle;
		int priority;

		Entry(CoreBundle bundle, int priority) {
			this.bundle = bundle;
			this.priority = priority;
		}
	}

	protected Core core = null;
	protected NetworkNeighbor neighbor = null;

	/**
	 * Sorted by priority. Equal priorities keep their arrival order.
	 */
	private LinkedList<Entry> queue = new LinkedList<Entry>();
	private Entry in_flight = null;

	public BundleLink(Core core, NetworkNeighbor neighbor) {
		this.core = core;
		this.neighbor = neighbor;
	}

	public abstract void start();

	/**
	 * Starts sending; the outcome comes back through bundleSent or bundleRejected.
	 */
	public abstract void sendBundle(CoreBundle bundle);

	public void bundleSent(CoreBundle bundle) {
		// Called from other threads; the queue is only touched on the event loop.
		core.runOnEventLoop(() -> finished(bundle));
	}

	public void bundleRejected(CoreBundle bundle) {
		core.runOnEventLoop(() -> finished(bundle));
	}

	public void connected() {
		BundleLinkConnectedEvent e = (BundleLinkConnectedEvent) core.getEventCache().getObject(
				BundleLinkConnectedEvent.class, BundleLinkConnectedEvent.PRIORITY);
		e.setCore(core);
		e.setLink(this);
		core.enqueueEvent(e);
	}

	public void linkBroken() {
		BundleLinkDownEvent e = (BundleLinkDownEvent) core.getEventCache().getObject(
				BundleLinkDownEvent.class, BundleLinkDownEvent.PRIORITY);
		e.setCore(core);
		e.setLink(this);
		core.enqueueEvent(e);
	}

	/**
	 * A bundle already queued or in flight here is not queued again.
	 */
	public void enqueueBundle(CoreBundle bundle, int priority) {
		if (in_flight != null && in_flight.bundle.equals(bundle))
			return;
		int i = 0;
		for (Entry e : queue) {
			if (e.bundle.equals(bundle))
				return;
			// Inserts after every entry of equal or lower value. Example: queued 1,3,3,5 and a new
			// 3 goes at index 3, before the 5.
			if (e.priority <= priority)
				i++;
		}
		queue.add(i, new Entry(bundle, priority));
		sendNext();
	}

	public void removeFromQueue(CoreBundle bundle) {
		queue.removeIf(e -> e.bundle.equals(bundle));
	}

	public NetworkNeighbor getNeighbor() {
		return neighbor;
	}

	/**
	 * Empties the queue and gives up the bundle in flight; returns them for another link.
	 */
	List<Entry> drain() {
		List<Entry> ret = new LinkedList<Entry>(queue);
		queue.clear();
		if (in_flight != null) {
			// The bundle in flight goes first, and its use count is released since it is no longer
			// being sent here.
			ret.add(0, in_flight);
			in_flight.bundle.decrementUseCount();
			in_flight = null;
		}
		return ret;
	}

	private void finished(CoreBundle bundle) {
		// Compared by identity. A late or repeated callback, such as one after drain, is ignored.
		if (in_flight == null || in_flight.bundle != bundle)
			return;
		in_flight = null;
		bundle.decrementUseCount();
		sendNext();
	}

	/**
	 * The bundle holds a use count while it is being sent, so its files stay until then.
	 */
	private void sendNext() {
		while (in_flight == null && !queue.isEmpty()) {
			Entry e = queue.removeFirst();
			// Bundles dropped by the cache are not sent.
			if (e.bundle.isToBeDeleted())
				continue;
			in_flight = e;
			// Counted before sendBundle and released in finished or drain.
			e.bundle.incrementUseCount();
			sendBundle(e.bundle);
		}
	}
}
