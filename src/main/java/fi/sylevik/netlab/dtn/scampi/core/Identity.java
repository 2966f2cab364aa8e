/*
 * Abstract base for identities: subclasses supply the EID, text form, equality, hash and settings
 * setup, and the base keeps only a root directory.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import java.io.File;

/**
 * An SCAMPI identity in the SCAMPI network.
 */
public abstract class Identity {
    
    /**
     * Stays null until setRootDir is called.
     */
    protected File root_dir = null;
    
    public void setRootDir(File dir) {
        this.root_dir = dir;
    }
    
    public File getRootDir() {
        return this.root_dir;
    }
    
    public abstract String toString();
    public abstract boolean equals(Object o);
    public abstract int hashCode();
    public abstract String getEID();
    public abstract void initFromSettings(Settings settings) throws SettingsException;
}
