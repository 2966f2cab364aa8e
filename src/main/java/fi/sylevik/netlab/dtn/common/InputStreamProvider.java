package fi.sylevik.netlab.dtn.common;

import java.io.InputStream;

/**
 * Hands out a fresh stream over data of a known length, so the data can be read more than once
 * without being copied.
 */
public interface InputStreamProvider {

	public long getDataLength();

	/**
	 * A new stream on every call, read from the start each time the payload is needed.
	 */
	public InputStream getInputStream();
}
