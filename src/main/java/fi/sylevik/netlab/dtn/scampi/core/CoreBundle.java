/*
 * Extends the base Bundle with state kept on this node: the neighbor given to the constructor, a
 * blacklist of neighbors, the API handlers that have seen the bundle, an app tag, a list of
 * obsoleted IDs, and the store and header files on disk. A use count and two deletion flags decide
 * when those files are removed. Removal happens only when the count is zero, to_be_deleted is set
 * and do_not_delete is clear, and both decrementUseCount and setToBeDeleted check this. The app
 * tag round-trips through the header file by Java serialization. Metadata blocks are parsed into a
 * nested map on the first getMetadata call.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CoreBundle extends Bundle {
    
    /**
     * Object graph written to and read from the header file; writeHeadersToFile fills in only
     * app_tag, and loadHeadersFromFile reads back only app_tag.
     */
    public static class SerializedHeaders implements Serializable {
        /**
         * Changing this value makes header files written earlier fail in readObject with an
         * IOException, which loadHeadersFromFile passes on to its caller.
         */
        private static final long serialVersionUID = -2521754216681564940L;
        
        public String app_tag = null;
        public List<String> obsolete_list = null;
    }
    
    private SCAMPINeighbor neighbor = null;
    /**
     * The constructor adds to this directly, while blacklist() skips neighbors already present, so
     * isBlacklisted answers by a linear contains check.
     */
    private Collection<SCAMPINeighbor> blacklist = new LinkedList<SCAMPINeighbor>();
    private File store_file = null;
    private File header_file = null;
    private Collection<APIClientHandler> api_list = new LinkedList<APIClientHandler>();
    private String app_tag = null;
    private SCAMPIMessageInternal scampi_message = null;
    /**
     * Stays null until the first getMetadata call; after that it is a cache that is replaced only
     * by refreshMetadataState.
     */
    private Map<String, Map<String, Object>> metadata = null;
    /**
     * Reference count with no lower bound: a decrement from 0 gives -1, and the file-deletion
     * check then fails until the count is back at exactly 0.
     */
    private int use_count = 0;
    private boolean to_be_deleted = false;
    /**
     * No setter is shown; while true it blocks file deletion here, and FIFOCacheManager never
     * picks the bundle.
     */
    private boolean do_not_delete = false;
    private boolean cache_only = false;
    private String service = null;
    private List<String> obsolete_list = new LinkedList<String>();
    
    public CoreBundle() {}
    
    /**
     * Blacklisting the neighbor straight away makes isBlacklisted(neighbor) true from the start.
     */
    public CoreBundle(SCAMPINeighbor neighbor) {
        this.setNeighbor(neighbor);
        this.blacklist.add(neighbor);
    }
    
    /**
     * Overwrites f with a fresh serialized SerializedHeaders; closing oout in the finally block
     * also closes fout.
     */
    public void writeHeadersToFile(File f) throws IOException {
        
        // Build the headers
        SerializedHeaders sh = new SerializedHeaders();
        sh.app_tag = this.app_tag;
        
        FileOutputStream fout = new FileOutputStream(f);
        ObjectOutputStream oout = new ObjectOutputStream(fout);
        try {
            oout.writeObject(sh);
        } finally {
            oout.close();
        }
    }
    
    /**
     * A null or missing file, an unknown class, or a non-SerializedHeaders object is only logged,
     * and app_tag keeps its old value; I/O errors propagate.
     */
    public void loadHeadersFromFile(File f) throws IOException {
        if (f != null && f.exists()) {
            FileInputStream fin = new FileInputStream(f);
            ObjectInputStream oin = null;
            // If the ObjectInputStream constructor fails on a bad stream header, nothing wraps fin
            // yet, so it is closed here before the exception is rethrown.
            try { oin = new ObjectInputStream(fin); }
            catch (IOException e) { fin.close(); throw e; }
            Object o = null;
            try {
                o = oin.readObject();
            } catch (ClassNotFoundException e) {
                Util.log_error("Failed to load headers from file (" + e.getMessage() + ").", this);
                return;
            } finally {
                // Runs even on the early return in the ClassNotFoundException branch, so the
                // stream is closed on every path.
                oin.close();
            }
            SerializedHeaders sh = null;
            if (o instanceof SerializedHeaders) {
                sh = (SerializedHeaders)o;
            } else {
                Util.log_error("Failed to load header from file. Incorrect class.", this);
                return;
            }
            
            Util.log_debug("Loaded header from file, AppTag = '" + sh.app_tag + "'.", this);
            this.app_tag = sh.app_tag;
        } else {
            Util.log_error("Tried to load headers from non-existent file.", this);
        }
    }
    
    /**
     * Two bundles are equal when their unique IDs compare as 0, whatever their local state.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CoreBundle)) {
            return false;
        }
        return this.getUniqueID().compareTo(((CoreBundle)o).getUniqueID()) == 0;
    }
    
    public void incrementUseCount() {
        this.use_count++;
    }
    
    /**
     * Example: with the count at 2, setToBeDeleted(true) leaves the files; the first decrement
     * gives 1, and the second gives 0 and deletes both files. The fields are nulled so that later
     * calls have nothing to delete.
     */
    public void decrementUseCount() {
        this.use_count--;
        if (this.use_count == 0 && this.to_be_deleted && !this.do_not_delete) {
            this.deleteStoreFile(this.store_file);
            this.store_file = null;
            this.deleteStoreFile(this.header_file);
            this.header_file = null;
        }
    }
    
    public int getUseCount() {
        return this.use_count;
    }
    
    /**
     * Lets a bundle with no users lose its files at once; setting the flag back to false later
     * does not bring them back.
     */
    public void setToBeDeleted(boolean delete) {
        this.to_be_deleted = delete;
        if (this.use_count == 0 && this.to_be_deleted && !this.do_not_delete) {
            this.deleteStoreFile(this.store_file);
            this.store_file = null;
            this.deleteStoreFile(this.header_file);
            this.header_file = null;
        }
    }
    
    public boolean doNotDelete() {
        return this.do_not_delete;
    }
    
    public void setSCAMPIMessage(SCAMPIMessageInternal message) {
        this.scampi_message = message;
    }
    
    public SCAMPIMessageInternal getSCAMPIMessage() {
        return this.scampi_message;
    }
    
    public void setService(String service) {
        this.service = service;
    }
    
    public String getService() {
        return this.service;
    }
    
    public void addToObsoletesList(String ID) {
        if (!this.obsolete_list.contains(ID)) {
            this.obsolete_list.add(ID);
        }
    }
    
    /**
     * Returns the live list, so a caller's changes alter the bundle's own state.
     */
    public List<String> getObsoletesList() {
        return this.obsolete_list;
    }
    
    /**
     * A null file is ignored, and a failed delete is only logged, so callers still clear their
     * reference afterwards.
     */
    private void deleteStoreFile(File f) {
        if (f == null) {
            // N/A
        } else if (!f.delete()) {
            Util.log_normal("Failed to delete storage file '" + f.getAbsolutePath() + "'.", this);
        } else {
            Util.log_verbose("Deleted store file '" + f.getAbsolutePath() + "'.", this);
        }
    }
    
    public boolean isToBeDeleted() {
        return this.to_be_deleted;
    }

    public void setCacheOnly(boolean cacheOnly) { this.cache_only = cacheOnly; }

    public boolean isCacheOnly() { return this.cache_only; }
    
    public void setNeighbor(SCAMPINeighbor neighbor)
    { this.neighbor = neighbor; }
    
    public SCAMPINeighbor getNeighbor() {
        return this.neighbor;
    }
    
    public void blacklist(SCAMPINeighbor neighbor) {
        if (!this.blacklist.contains(neighbor)) {
            this.blacklist.add(neighbor);
        }
    }
    
    public void removeFromBlacklist(SCAMPINeighbor neighbor)
    { this.blacklist.remove(neighbor); }
    
    public boolean isBlacklisted(SCAMPINeighbor neighbor)
    { return this.blacklist.contains(neighbor); }
    
    public File getStoreFile()
    { return this.store_file; }
    
    /**
     * Also points each FileBackedBundleBlock already in bundleBlocks at the same file; blocks
     * added afterwards keep their own body_file.
     */
    public void setStoreFile(File storeFile) {
        this.store_file = storeFile;
        for (BundleBlock bb : this.bundleBlocks) {
            if (bb instanceof FileBackedBundleBlock) {
                ((FileBackedBundleBlock)bb).body_file = storeFile;
            }
        }
    }
    
    public File getHeaderFile()
    { return this.header_file; }
    
    public void setHeaderFile(File headerFile)
    { this.header_file = headerFile; }
    
    public String getAppTag()
    { return this.app_tag; }
    
    public void setAppTag(String app_tag)
    { this.app_tag = app_tag; }
    
    /**
     * Returns the cached live map; later block changes are seen only after refreshMetadataState.
     */
    public Map<String, Map<String, Object>> getMetadata() {
        if (this.metadata == null) {
            this.buildMetadataState();
        }
        return this.metadata;
    }
    
    /**
     * Builds a new map, so callers still holding the old one keep stale contents.
     */
    public void refreshMetadataState() {
        this.buildMetadataState();
    }
    
    public void addAPI(APIClientHandler handler) {
        if (!this.api_list.contains(handler)) {
            this.api_list.add(handler);
        }
    }
    
    public boolean hasSeen(APIClientHandler handler)
    { return this.api_list.contains(handler); }
    
    /**
     * Builds namespace -> (name -> value) from type 152 metadata blocks. Each field is a 4-byte
     * length then that many bytes; values are tagged 0 string, 1 long, 2 double (8 bytes of IEEE
     * bits). Entries are read until the block ends; a read error drops the rest of that block
     * only, keeping entries already stored. A
     * repeated name in a namespace replaces the earlier value.
     */
    private void buildMetadataState() {
        // Starts empty on every rebuild, so entries from earlier builds never carry over.
        this.metadata = new LinkedHashMap<String, Map<String, Object>>();
        Vector<BundleBlock> metadata_blocks = super.getMetadataBlocks();
        for (BundleBlock b : metadata_blocks) {
            InputStream body = b.getBody();
            // The body of each metadata block begins with an SDNV type; blocks whose type is not
            // 152 are skipped.
            int type = (int)fi.sylevik.netlab.dtn.common.Util.parseSDNV(body);
            if (type == 152) {
                try {
                    // Get the namespace
                    int ns_len = Util.read4Bytes(body);
                    byte[] namespace_bytes = readMetadataField(body, ns_len);
                    String namespace = new String(namespace_bytes);
                    Map<String, Object> ns_metadata = this.metadata.get(namespace);
                    // Several blocks with the same namespace merge into one map. A namespace map
                    // created here stays even if an IOException ends the block before any entry.
                    if (ns_metadata == null) {
                        ns_metadata = new LinkedHashMap<String, Object>();
                        this.metadata.put(namespace, ns_metadata);
                    }
                    
                    // Get each entry until the block ends
                    while (true) {
                    int name_len = Util.read4Bytes(body);
                    byte[] name_bytes = readMetadataField(body, name_len);
                    String name = new String(name_bytes);
                    
                    // Get the value type
                    int value_type = body.read() & 0xFF;
                    if (value_type == 0) {
                        // String
                        int value_str_len = Util.read4Bytes(body);
                        byte[] value_str_bytes = readMetadataField(body, value_str_len);
                        String value = new String(value_str_bytes);
                        ns_metadata.put(name, value);
                    } else if (value_type == 1) {
                        // Long
                        long lng = Util.read8Bytes(body);
                        ns_metadata.put(name, Long.valueOf(lng));
                    } else if (value_type == 2) {
                        // Double
                        long dbl = Util.read8Bytes(body);
                        ns_metadata.put(name, Double.longBitsToDouble(dbl));
                    } else {
                        Util.log_verbose("Unknown metadata value type '" + value_type + "'.", this);
                        break;
                    }
                    }
                } catch (IOException e) {}
                
            } else {
                // This is not valid metadata
                continue;
            }
        }
    }
    
    /**
     * Negative lengths are rejected before allocation. The buffer's first size is capped at 4096,
     * so a large declared length grows memory only as bytes actually arrive.
     */
    private static byte[] readMetadataField(InputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid metadata field length " + len + ".");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] buf = new byte[4096];
        int remaining = len;
        // read may return fewer bytes than asked, hence the loop; for example, len 10000 takes
        // reads of up to 4096, 4096 and 1808.
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new IOException("Unexpected end of metadata block.");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Gives text such as "id: src -> dst, 512B", using the payload size in bytes.
     */
    public String toOneLineString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getUniqueID());
        sb.append(": ");
        sb.append(this.getSourceEID());
        sb.append(" -> ");
        sb.append(this.getDestinationEID());
        sb.append(", ");
        sb.append(this.getPayloadSize());
        sb.append("B");
        return sb.toString();
    }
    
}
