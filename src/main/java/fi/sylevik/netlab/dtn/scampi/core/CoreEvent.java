package fi.sylevik.netlab.dtn.scampi.core;

/**
 * Events are ordered by priority when queued; a higher priority goes first.
 */
public interface CoreEvent extends Comparable<CoreEvent> {
    
    /**
     * Processes the event which this object represents.
     */
    public void process();
    
    /**
     * The priority for the event. The higher the number, the more
     * prioritized the event is, such that during the process of adding the
     * event to a queue, a higher-priority event is guaranteed to be put
     * before a lower-priority event.
     * @return An integer value for the priority.
     */
    public int getPriority();
    
    /**
     * Releases the blocked thread that is waiting on this event.
     */
    public void release();
    
    /**
     * Retains the blocked thread that is waiting on this event by raising
     * this event back to the top of the event queue, again.
     */
    public void retain();
    
}
