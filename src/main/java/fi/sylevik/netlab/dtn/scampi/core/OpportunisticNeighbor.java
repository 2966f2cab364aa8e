/*
 * Represents a neighbor that cannot exchange bundles. It never opens streams, never asks to
 * connect and reports no bundle support, but it keeps an ID that the core learns through
 * resolveID.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.discovery.BundleSupportRecord;
import fi.sylevik.netlab.net.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes a SCAMPI neighbor that doesn't support bundles via any network
 * interface.
 */
public class OpportunisticNeighbor extends NetworkNeighbor {

	private String ID = null;

	@Override
	public InputStream getBundleInputStream(String type) {
		return null;
	}

	@Override
	public OutputStream getBundleOutputStream(String type) {
		return null;
	}

	@Override
	public void resolveID(Core core) {
		// The core is notified only after setID has supplied a non-null ID; while the ID is null,
		// the call does nothing.
		if (this.ID != null) {
			core.resolvedNeighborID(this);
		}
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void resolveBundleSupport(Core core) {
		core.resolvedBundleSupport(this);
	}

	@Override
	public Collection<BundleSupportRecord> getBundleSupport() {
		// A new empty list is returned on each call, so callers can change it without affecting
		// this neighbor.
		return new ArrayList<BundleSupportRecord>(0);
	}

	@Override
	public boolean shouldConnect(Core core, String type) {
		return false;
	}

	@Override
	public void setID(String ID) {
		this.ID = ID;
	}

	@Override
	public void prepareBundleStreams(Core core, String type) {
		Util
				.log_error("Someone is calling prepareBundleStreams even though "
						+ "this neighbor has no bundle support.", this);
		// No streams are created and the core is not notified. Logging every stack frame records
		// which caller made the call.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement e : trace) {
			Util.log_error(e.toString(), this);
		}
	}

}
