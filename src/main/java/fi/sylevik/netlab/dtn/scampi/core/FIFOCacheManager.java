/*
 * Chooses eviction victims in list order, skipping bundles already marked for deletion or marked
 * do-not-delete, until their summed body sizes reach the requested bytes. Settings are ignored.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import java.util.LinkedList;
import java.util.List;

public class FIFOCacheManager implements CacheManager {
    
    public FIFOCacheManager() {}
    
    public void initFromSettings(Settings settings) {
    }

    public List<CoreBundle> makeRoom(List<CoreBundle> messages, long bytes) {
        List<CoreBundle> ret = new LinkedList<CoreBundle>();
        long total_freed = 0;
        for (int i = 0; i < messages.size() && total_freed < bytes; i++) {
            CoreBundle b = messages.get(i);
            if (!b.isToBeDeleted() && !b.doNotDelete()) {
                total_freed += b.getTotalBodySize();
                ret.add(b);
            }
        }
        // Example: bytes 100 with sizes 60, 30, 50 gives all three (90 < 100, then 140). If the
        // sizes total only 90, the result is null.
        return total_freed < bytes ? null : ret;
    }
    
}
