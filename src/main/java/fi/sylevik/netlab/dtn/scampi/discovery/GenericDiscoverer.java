/*
 * Base for discoverers that keeps the name taken from the settings namespace, the local SCAMPI
 * identity, an optional bind address and a list of discovery listeners. Subclasses report peers
 * through listeners_found and listeners_lost, which pass each event to every registered listener.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import fi.sylevik.netlab.dtn.scampi.core.Discoverer;
import fi.sylevik.netlab.dtn.scampi.core.DiscoveryListener;
import fi.sylevik.netlab.dtn.scampi.core.Identity;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

/**
 * For the things (TM) member variables and methods that most Discoverers are 
 * likely to use.
 */
public abstract class GenericDiscoverer implements Discoverer {

    //*** initFromSettings() ***//
    private String name = null;

    @Override
    public void initFromSettings(Settings settings) throws SettingsException {
        // The namespace under which this discoverer's settings were read becomes its name.
        this.name = settings.getNamespace();
    }

    @Override
    public String getName() {
        return this.name;
    }

    //*** SCAMPI ID/bind address ***//

    private Identity scampi_id = null;
    /**
     * Set the local host's SCAMPI ID.
     * @param ID the local host's SCAMPI ID.
     */
    public void setScampiID(Identity ID) {
        this.scampi_id = ID;
    }

    public Identity getScampiID() {
        return this.scampi_id;
    }


    private InetAddress bind_addr = null;

    public void setBindAddress(InetAddress bindAddress) {
        this.bind_addr = bindAddress;
    }

    public InetAddress getBindAddress() {
        return this.bind_addr;
    }


    //*** Neighbor listeners ***//

    private Collection<DiscoveryListener> listeners = new ArrayList<DiscoveryListener>();

    @Override
    public void setListener(DiscoveryListener listener) {
        // Uses equals via contains, so registering the same listener twice keeps one entry;
        // setListener adds rather than replaces.
        if(this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }


    /**
     * Listeners are called in registration order on the caller's thread.
     */
    protected void listeners_found(NetworkNeighbor neighbor) {
        for (DiscoveryListener l : this.listeners) {
            l.notifyNeighborFound(this, neighbor);
        }
    }

    protected void listeners_lost(NetworkNeighbor neighbor) {
        for (DiscoveryListener l : this.listeners) {
            l.notifyNeighborLost(this, neighbor);
        }
    }

}
