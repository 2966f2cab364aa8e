package fi.sylevik.netlab.dtn.scampi.core;

/**
 * A general interface for a module responsible for announcing the
 * SCAMPI node's presence to other nodes.
 *
 */
public interface Announcer {
	
	/**
	 * Initialize this module from a set of configuration settings.
	 * 
	 * @param settings The configuration settings to use.
	 */
	public abstract void initFromSettings(Settings settings) throws SettingsException;
	
	/**
	 * Start the announcer middleware.
	 */
	public abstract void startAnnouncing();
	
	/**
	 * Pause the announcer middleware.
	 */
	public abstract void pauseAnnouncing();
	
	/**
	 * Stop the announcer middleware.
	 */
	public abstract void stopAnnouncing();
	
	/**
	 * Get a short English language name for this module
	 * that can be shown to human beings and sorted with
	 * the names of other like modules.
	 * 
	 * @return A short English language name for this module.
	 */
	public abstract String getName();
}
