/*
 * Registers an API client as a seeker for a service, then scans every bundle core holds for ones
 * addressed to that service. A matching bundle that already carries a valid SCAMPI message is
 * given straight to the client. A matching bundle without one, whose type metadata names
 * "SCAMPIFramed", instead gets a RequestConversionToSCAMPIMessageEvent queued at priority 950.
 */
package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Vector;

public class APIClientSeekEvent extends BaseEvent {
	public static final int PRIORITY = 1000;
	private Core core = null;
	private APIClientHandler api_client = null;
	private String service = null;
	public APIClientSeekEvent() {
		this.core = null;
		this.api_client = null;
		this.service = null;
	}
	public void process() {
		Util.log_verbose("Processing API client seek '" +
			this.service + "'.", this);
		core.addServiceSeeker(this.service, this.api_client);
		Collection<CoreBundle> allMsgs = core.getAllBundles();
		for (CoreBundle m : allMsgs) {
			String destEID = m.getDestinationEID();
			if (destEID.startsWith("dtn://scampi.service/")) {
				int i = destEID.lastIndexOf('/');
				String s = destEID.substring(i+1);
				if (s.compareTo(this.service) == 0) {
					if ((m.getSCAMPIMessage() != null) &&
						(m.getSCAMPIMessage().isValid())) {
						core.giveSCAMPIMessageTo(this.api_client, this.service, m);
					} else if (isPayloadType("SCAMPIFramed", m)) {
						Util.log_verbose("Requesting de-framing.", this);
						requestDeframing(m, this.core);
					}
				}
			}
		}
	}
	private void requestDeframing(CoreBundle b, Core core) {
		RequestConversionToSCAMPIMessageEvent e = (RequestConversionToSCAMPIMessageEvent) 
			this.core.getEventCache().getObject(RequestConversionToSCAMPIMessageEvent.class,
			950);
		e.setBundle(b);
		e.setCore(this.core);
		this.core.enqueueEvent(e);
	}
	public Core getCore() { return this.core;}
	public void setCore(Core core) {
		this.core = core;
	}
	public APIClientHandler getAPIClient() { return this.api_client; }
	public void setAPIClient(APIClientHandler h) {
		this.api_client = h;
	}
	public String getService() { return this.service; }
	public void setService(String service) {
		this.service = service;
	}
	/* Checks the payload type metadata blocks for the given type name. */
	private boolean isPayloadType(String type, CoreBundle b) {
		// Each block is parsed as an SDNV type, a 4-byte length and then the name bytes, the
		// layout APIClientPublishEvent writes. A length mismatch skips the block before the name
		// is read, and a block whose stream fails to read is also skipped. The first match returns
		// true; if there are no type-153 blocks the result is false.
		Vector<Bundle.BundleBlock> type_blocks = b.getMetadataBlocks(153);
		if ((type_blocks != null) && (type_blocks.size() > 0)) {
			for (Bundle.BundleBlock bb : type_blocks) {
				try {
					InputStream body = bb.getBody();
					int metatype = (int) fi.sylevik.netlab.dtn.common.Util.parseSDNV(body);
					int type_len = Util.read4Bytes(body);
					if (type_len != type.getBytes().length)
						continue;
					byte[] type_bytes = new byte[type_len];
					Util.streamToBytes(body, type_bytes, 0, type_len);
					String mtype = new String(type_bytes);
					if (!mtype.equals(type))
						continue;
					return true;
				} catch (IOException e) { }
			}
		}
		return false;
	}
}
