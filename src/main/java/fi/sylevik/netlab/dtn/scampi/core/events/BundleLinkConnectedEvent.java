/*
 * An event that, when processed, hands its bundle link to core.addBundleLink; core and link must
 * both be set through the setters first.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.BundleLink;
import fi.sylevik.netlab.dtn.scampi.core.Core;

public class BundleLinkConnectedEvent extends BaseEvent {
  public static final int PRIORITY = 1000;
  private Core core = null;
  private BundleLink link = null;
  public BundleLinkConnectedEvent() {
    this.core = null;
    this.link = null;
  }
  public void process() {
    core.addBundleLink(this.link);
  }
  public void setCore(Core core) {
    this.core = core;
  }
  public Core getCore() {
    return this.core;
  }
  public void setLink(BundleLink link) {
    this.link = link;
  }
  public BundleLink getLink() {
    return this.link;
  }
}
