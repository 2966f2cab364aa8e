/*
 * Base for core events: it orders events by priority and counts references, returning a finished
 * event to its EventCache for reuse.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.CoreEvent;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseEvent implements CoreEvent {
	private static AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
	private int priority = 0;
	private long seqnum;
	private EventCache cache = null;
	private int ref_count = 0;
	public BaseEvent() {
	}
	public void setPriority(int priority) {
		this.priority = priority;
		// Each priority assignment draws a new sequence number from a counter that starts at
		// Long.MIN_VALUE, so a reused event sorts after earlier ones of equal priority.
		this.seqnum = seq.getAndIncrement();
	}
	public int compareTo(CoreEvent arg0) {
		// Equal priorities are ordered by sequence number.
		int res = this.priority - arg0.getPriority();
		if (!(arg0 instanceof BaseEvent))
			return res;
		if (res == 0)
			res = (this.seqnum < ((BaseEvent)arg0).seqnum) ? -1 : 1;
		return res;
	}
	public int getPriority() {
		return priority;
	}
	public void setCache(EventCache cache) {
		this.cache = cache;
	}
	public void setReferenceCount(int count) { 
		this.ref_count = count;
	}
	/**
	 * E.g. a count set to 1 plus one retain gives 2; the second release brings it to 0 and hands
	 * the event to its cache, if one is set.
	 */
	public void release() {
		this.ref_count--;
		if ((this.ref_count <= 0) && (this.cache != null))
			this.cache.cache(this);
	}
	public void retain() {
		this.ref_count++;
	}
}
