/*
 * Contract for a neighbor discovery mechanism that is configured from Settings, reports to a
 * DiscoveryListener, and can be started, paused and stopped.
 */
package fi.sylevik.netlab.dtn.scampi.core;

public abstract interface Discoverer {
    
    public void initFromSettings(Settings s) throws SettingsException;
    public void startDiscovering();
    public void pauseDiscovering();
    public void stopDiscovering();
    public String getName();
    public void setListener(DiscoveryListener listener);
    
}
