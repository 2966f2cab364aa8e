package fi.sylevik.netlab.dtn.scampi.applib;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message as an application sees it: named parts (String, byte[] or File) in insertion order,
 * and metadata as namespace -> (name -> String, Long or Double).
 */
public class SCAMPIMessage {

	/**
	 * Parts smaller than this many bytes are framed together in one buffer; a delivered part of
	 * at least this size is handed over as a file.
	 */
	public static final int COMBINE_THRESHOLD = 1024;

	/**
	 * Bundle lifetime in seconds for a published message.
	 */
	public static final long DEFAULT_LIFETIME = 24 * 3600;

	/**
	 * Insertion order is kept. Putting an existing key replaces its value and keeps its place.
	 */
	protected Map<String, Object> parts = new LinkedHashMap<String, Object>();

	protected Map<String, Map<String, Object>> metadata = new LinkedHashMap<String, Map<String, Object>>();

	private String appTag = "";

	private boolean persistent = false;

	public SCAMPIMessage() {
	}

	public SCAMPIMessage(String appTag) {
		this.appTag = appTag;
	}

	public Map<String, Object> getAll() { return parts; }

	public void putString(String key, String value) { parts.put(key, value); }

	public void putBinary(String key, byte[] value) { parts.put(key, value); }

	public void putFile(String key, File value) { parts.put(key, value); }

	/**
	 * Values other than String, Long and Double are not carried in bundles.
	 */
	public void putMetadata(String namespace, String name, Object value) {
		// A namespace is made on first use, and a repeated name replaces the earlier value.
		Map<String, Object> ns = metadata.get(namespace);
		if (ns == null) {
			ns = new LinkedHashMap<String, Object>();
			metadata.put(namespace, ns);
		}
		ns.put(name, value);
	}

	public Map<String, Map<String, Object>> getMetadata() { return metadata; }

	public String getAppTag() { return appTag; }

	public boolean isPersistent() { return persistent; }

	public void setPersistent(boolean persistent) { this.persistent = persistent; }

	/**
	 * Always DEFAULT_LIFETIME, 86400 seconds; nothing here changes it.
	 */
	public long getLifetime() { return DEFAULT_LIFETIME; }
}
