/*
 * Finishes a publish after APIClientPublishEvent's background serialization. It offers the
 * reloaded bundle to the persistent or the ordinary local cache, as the flag says, and forwards it
 * to neighbors unless core is in passive mode. When local API clients want the bundle's service,
 * it also asks for conversion back to a SCAMPI message.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.BundleCache;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.util.Collection;

public class APISCAMPIMessageSerializedEvent extends BaseEvent {
  public static final int PRIORITY = 900;
  private CoreBundle bundle = null;
  private Core core = null;
  private boolean persistent = false;
  public APISCAMPIMessageSerializedEvent() {
    this.bundle = null;
    this.core = null;
    this.persistent = false;
  }
  public void process() {
    BundleCache cache = null;
    if (this.persistent) cache = core.getLocalPersistentCache();
    else cache = core.getLocalCache();

    // If the cache refuses, the bundle is flagged for deletion and neither neighbors nor local
    // clients are told about it.
    if (!cache.offerMessage(bundle)) {
      Util.log_error("Failed to accept a message from API client."+
        " Refused by the local cache. Broken cache manager and/or"+
        " running out of space.", this);
      bundle.setToBeDeleted(true);
      return;
    }

    // In passive mode the bundle is only cached, not queued on any neighbor link, now or later.
    bundle.setCacheOnly(core.isPassiveMode());
    // Neighbors get the bundle at priority 1000, not at this class's 900.
    if (!core.isPassiveMode()) {
      Collection<SCAMPINeighbor> neighbors = core.getAllNeighbors();
      synchronized (neighbors) {
        for (SCAMPINeighbor n : neighbors)
          n.addToAllLinks(bundle, 1000);
      }
    }

    /* Notify any local listeners. */
    if (core.hasAPIClientsForService(this.bundle.getService())) {
      // The conversion event is queued at priority 950, the same value APIClientSeekEvent uses for
      // its de-framing requests.
      RequestConversionToSCAMPIMessageEvent e = (RequestConversionToSCAMPIMessageEvent) 
        core.getEventCache().getObject(RequestConversionToSCAMPIMessageEvent.class,
          950);
      e.setBundle(bundle);
      e.setCore(this.core);
      core.enqueueEvent(e);
    }
  }
  public void setBundle(CoreBundle b) { this.bundle = b; }
  public void setCore(Core core) { this.core = core; }
  public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
