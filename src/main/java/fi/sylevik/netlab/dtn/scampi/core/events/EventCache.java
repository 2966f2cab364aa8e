package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.net.Util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pools released events by class, so that frequent events are reused rather than made anew.
 * Callers set every field of an event they take.
 */
public class EventCache {

	/**
	 * One free list per exact runtime class.
	 */
	private Map<Class<?>, LinkedList<BaseEvent>> pool = new HashMap<Class<?>, LinkedList<BaseEvent>>();

	/**
	 * Returns a pooled or new event of the given class, with its priority and this cache set.
	 */
	public synchronized BaseEvent getObject(Class<? extends BaseEvent> type, int priority) {
		LinkedList<BaseEvent> list = pool.get(type);
		BaseEvent e = (list == null) ? null : list.poll();
		if (e == null) {
			try {
				// Needs an accessible no-argument constructor; without one the caller gets
				// IllegalArgumentException.
				e = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				Util.log_error("Cannot create event " + type.getName() + " (" + ex + ").", this);
				throw new IllegalArgumentException(ex);
			}
		}
		e.setPriority(priority);
		e.setCache(this);
		// Reset so a reused event starts like a new one.
		e.setReferenceCount(0);
		return e;
	}

	public synchronized void cache(BaseEvent event) {
		LinkedList<BaseEvent> list = pool.get(event.getClass());
		if (list == null) {
			list = new LinkedList<BaseEvent>();
			pool.put(event.getClass(), list);
		}
		// Stops one event being pooled twice and then handed to two callers.
		if (!list.contains(event))
			list.add(event);
	}
}
