package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * Stores bundles, oldest first, up to a size in bytes taken from the "size" setting of its
 * namespace. Used from the event loop only.
 */
public class BundleCache {

	public static final String SETTING_SIZE = "size";

	private List<CoreBundle> bundles = new LinkedList<CoreBundle>();
	private CacheManager manager = null;
	private long max_size = 0;
	private long used = 0;

	public BundleCache(Settings settings, CacheManager manager) throws SettingsException {
		this.max_size = settings.getLongSetting(SETTING_SIZE);
		this.manager = manager;
		manager.initFromSettings(settings);
	}

	/**
	 * Stores the bundle, first dropping what the cache manager picks when it does not fit. The
	 * dropped bundles are marked for deletion. Returns false, storing nothing, when the manager
	 * cannot make room.
	 */
	public boolean offerMessage(CoreBundle bundle) {
		long size = bundle.getTotalBodySize();
		// Example: used 900, size 300, max 1000 gives needed 200.
		long needed = used + size - max_size;
		if (needed > 0) {
			List<CoreBundle> drop = manager.makeRoom(bundles, needed);
			// Nothing has been dropped at this point, so the cache is unchanged.
			if (drop == null)
				return false;
			for (CoreBundle b : drop) {
				Util.log_verbose("Dropping bundle to make room (" + b.toOneLineString() + ").", this);
				bundles.remove(b);
				used -= b.getTotalBodySize();
				// Only marked here. BundleLink skips marked bundles instead of sending them.
				b.setToBeDeleted(true);
			}
		}
		// Appended, keeping the list oldest first.
		bundles.add(bundle);
		used += size;
		return true;
	}

	/**
	 * The live list, oldest first.
	 */
	public List<CoreBundle> getBundles() {
		return bundles;
	}
}
