/*
 * Shuts down what core has running on a network address that was removed: first its discoverers,
 * then its announcers, then its bundle services. For each kind, core returns a collection for the
 * address, every member is stopped and logged, and that collection object is then cleared.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.BundleService;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.Discoverer;
import fi.sylevik.netlab.net.Util;

import java.net.InetAddress;
import java.util.Collection;

public class AddressRemovedEvent extends BaseEvent {
  public static final int PRIORITY = 1000;
  private Core core = null;
  private InetAddress address = null;
  public AddressRemovedEvent() {
    this.address = null;
    this.core = null;
  }
  public void setCore(Core core) { this.core = core; }
  public Core getCore() { return this.core; }
  public void setAddress(InetAddress address) { this.address = address; }
  public InetAddress getAddress() { return this.address; }
  public void process() {
    Collection<Discoverer> ds = this.core.getActiveDiscoverersForAddress(this.address);
    // A null collection means nothing of that kind is active on the address, so that step is
    // skipped.
    if (ds != null) {
      for (Discoverer d : ds) {
        d.stopDiscovering();
        Util.log_verbose("Stopping discoverer '" + d.getName() + "'.", this);
      }
      // The collection is cleared after the loop, not inside it, so it is not changed while it is
      // being iterated.
      ds.clear();
    }
    Collection<Announcer> as = this.core.getActiveAnnouncersForAddress(this.address);
    if (as != null) {
      for (Announcer a : as) {
        a.stopAnnouncing();
        Util.log_verbose("Stopping announcer '" + a.getName() + "'.", this);
      }
      as.clear();
    }
    Collection<BundleService> bs = this.core.getActiveBundleServicesForAddress(this.address);
    if (bs != null) {
      for (BundleService b : bs) {
        b.stop();
        Util.log_verbose("Stopping bundle service (" + b.toString() + ")", this);
      }
      bs.clear();
    }
  }
}
