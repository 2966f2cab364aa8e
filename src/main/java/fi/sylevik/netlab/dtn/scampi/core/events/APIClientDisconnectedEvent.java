/*
 * An event that, when processed, passes its handler to core.removeServiceSeeker; core and handler
 * are set only through the setters.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;

public class APIClientDisconnectedEvent extends BaseEvent {
	public static final int PRIORITY = 950;
	private Core core = null;
	private APIClientHandler handler = null;
	public APIClientDisconnectedEvent() {
		core = null;
		handler = null;
	}
	/**
	 * setCore must have been called first, since core is used here without a null check.
	 */
	public void process() {
		core.removeServiceSeeker(handler);
	}
	public Core getCore() { return this.core; }
	public void setCore(Core core) {
		this.core = core;
	}
	public APIClientHandler getHandler() { return this.handler; }
	public void setHandler(APIClientHandler h) {
		this.handler = h;
	}
}
