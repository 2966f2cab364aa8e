/*
 * Stores the name, Scampi identity and bind address that announcers share, and hands them back
 * through getters. initFromSettings takes the name from the settings namespace. The identity and
 * bind address start as null and are filled in only through their setters.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import fi.sylevik.netlab.dtn.scampi.core.Announcer;
import fi.sylevik.netlab.dtn.scampi.core.Identity;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.net.InetAddress;

/**
 * A baseclass implementing some common infrastructure for announcers.
 */
public abstract class BaseAnnouncer implements Announcer {

	protected String name = null;

	protected Identity scampi_id = null;

	protected InetAddress bind_addr = null;

	public void initFromSettings(Settings settings)
			throws SettingsException {
		name = settings.getNamespace();
	}

	public void setScampiID(Identity ID) {
		scampi_id = ID;
	}

	public void setBindAddress(InetAddress bindAddress) {
		bind_addr = bindAddress;
	}

	public InetAddress getBindAddress() {
		return bind_addr;
	}


	public Identity getScampiID() {
		return scampi_id;
	}

	public String getName() {
		return name;
	}

}
