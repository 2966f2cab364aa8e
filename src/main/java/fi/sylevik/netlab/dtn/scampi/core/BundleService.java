package fi.sylevik.netlab.dtn.scampi.core;

import java.net.InetAddress;

/**
 * A service that accepts bundle links from peers on one address. The Core sets the address and
 * itself before initFromSettings is called.
 */
public abstract class BundleService {

	/**
	 * Both are set by the Core before initFromSettings and are null until then.
	 */
	private Core core = null;
	private InetAddress bind_addr = null;

	public abstract void initFromSettings(Settings settings) throws SettingsException;

	public abstract void start();

	public abstract void stop();

	public InetAddress getBindAddress() { return bind_addr; }

	public void setBindAddress(InetAddress address) { this.bind_addr = address; }

	public Core getCore() { return core; }

	public void setCore(Core core) { this.core = core; }
}
