package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPINeighbor;
import fi.sylevik.netlab.net.Util;

import java.util.Collection;

public class APIClientSendMessageEvent extends BaseEvent {
  public static final int PRIORITY = 1000;
  private Core core = null;
  private String service = null;
  private byte[] data = null;
  private APIClientHandler handler = null;
  public APIClientSendMessageEvent() {
    this.core = null;
  }
  public void process() {
    String sourceEID = core.getSCAMPIID().getEID();
    String destEID = "dtn://scampi.service/"+this.service;

    CoreBundle b = new CoreBundle(null);
    b.setDefaultProcFlags();
    b.setSourceEID(sourceEID);
    b.setDestinationEID(destEID);
    b.setReportToEID(sourceEID);
    b.setCreationTimestampToNow();
    b.setLifeTime(10000L);
    b.setPayload(this.data);

    // A refused bundle is flagged for deletion and never reaches any neighbor.
    if (!core.getLocalCache().offerMessage(b)) {
      Util.log_error("Failed to accept a message from API client."+
        " Refused by the local cache. Broken cache manager and/or"+
        " running out of space.", this);
      b.setToBeDeleted(true);
      return;
    }

    Collection<SCAMPINeighbor> neighbors = core.getAllNeighbors();
    // The loop holds the neighbor collection's monitor, so other code that locks the same
    // collection cannot change it while the loop runs.
    synchronized (neighbors) {
      for (SCAMPINeighbor n : neighbors)
        n.addToAllLinks(b, PRIORITY);
    }
  }
  public void setAPIClient(APIClientHandler h) { this.handler = h; }
  public APIClientHandler getAPIClient() { return this.handler; }
  public Core getCore() { return this.core; }
  public void setCore(Core core) {
    this.core = core;
  }
  public String getService() { return this.service; }
  public void setService(String service) {
    this.service = service;
  }
  public byte[] getData() { return this.data; }
  public void setData(byte[] data) {
    this.data = data;
  }
}
