package fi.sylevik.netlab.dtn.tcpcl;

import java.io.File;

/**
 * Receives the bundles of a TCPCLThread without copying them: small ones as they are in memory,
 * larger ones as the file they were written to, which the listener then owns.
 */
public interface TCPCLOptimizedListener {

	/**
	 * The same array goes to every listener, so none may change it.
	 */
	public void gotBundle_memory(TCPCLThread thread, byte[] bundle);

	/**
	 * The thread neither deletes nor reuses this file afterwards.
	 */
	public void gotBundle_file(TCPCLThread thread, File bundle);
}
