/*
 * An event that holds a core and an API client handler, and when processed passes the handler to
 * core.addDiscoverySeeker.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;

/**
 * Registers an API client as a discovery seeker.
 */
public class APIClientDiscoveryRegistrationEvent extends BaseEvent {
  public static final int PRIORITY = 1000;

  private Core core = null;
  private APIClientHandler api_client = null;

  public APIClientDiscoveryRegistrationEvent() {
    this.core = null;
    this.api_client = null;
  }

  /**
   * setCore must be called before this runs; the client set through setApiClient is handed to core
   * as it is.
   */
  public void process() {
    core.addDiscoverySeeker(this.api_client);
  }

  public Core getCore() { return core; }
  public void setCore(Core core) { this.core = core; }

  public APIClientHandler getApiClient() { return this.api_client; }
  public void setApiClient(APIClientHandler client) { 
    this.api_client = client; 
  }
}
