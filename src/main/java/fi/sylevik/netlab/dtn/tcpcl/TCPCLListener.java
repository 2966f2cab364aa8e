package fi.sylevik.netlab.dtn.tcpcl;

import java.io.InputStream;

/**
 * Receives the events of a TCPCLThread.
 */
public interface TCPCLListener {

	/**
	 * The peer has acknowledged every byte of the bundle sent with this state.
	 */
	public void bundleACKed(TCPCLThread thread, Object state);

	/**
	 * The bundle sent with this state could not be sent, or the connection closed before the
	 * peer acknowledged all of it.
	 */
	public void bundleRejected(TCPCLThread thread, Object state);

	/**
	 * The last segment of the bundle sent with this state was written.
	 */
	public void bundleSent(TCPCLThread thread, Object state);

	/**
	 * The contact headers were exchanged; the remote EID is known.
	 */
	public void connected(TCPCLThread thread);

	/**
	 * Called once from close() however the connection ends: after SHUTDOWN, end of stream or a
	 * failure, including one during the contact headers.
	 */
	public void connectionClosed(TCPCLThread thread);

	/**
	 * A received bundle that was kept in memory.
	 */
	public void gotBundle(byte[] bundle);

	/**
	 * A received bundle that was written to a file; the stream is closed when this returns.
	 */
	public void gotBundle(TCPCLThread thread, InputStream bundle);

	/**
	 * The peer sent SHUTDOWN; the connection closes next.
	 */
	public void shutdown(TCPCLThread thread);
}
