package fi.sylevik.netlab.dtn.scampi.core;

import java.util.List;

/**
 * Decides which stored bundles a full BundleCache drops.
 */
public interface CacheManager {

	public void initFromSettings(Settings settings);

	/**
	 * Returns the bundles to drop so that at least bytes are freed, or null when that is not
	 * possible.
	 */
	public List<CoreBundle> makeRoom(List<CoreBundle> messages, long bytes);
}
