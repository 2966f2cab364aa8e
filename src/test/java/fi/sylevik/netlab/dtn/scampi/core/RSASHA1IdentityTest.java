/*
 * Checks that an RSASHA1Identity reads its settings from the id namespace. With autogeneration on
 * it creates and saves a key file under the root directory, and a second identity loads an equal
 * one from that file; without autogeneration a missing file raises SettingsException.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSASHA1IdentityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Settings settings(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		// Every key in the text starts with id., the namespace picked out here.
		return new Settings(f.getPath()).getSettingsForNamespace("id");
	}

	@Test
	public void generatesSavesAndLoads() throws Exception {
		Settings s = settings("id.path = keys/node.id\nid.autogenerate = true\n");
		RSASHA1Identity first = new RSASHA1Identity();
		first.setRootDir(tmp.getRoot());
		first.initFromSettings(s);
		assertTrue(new File(tmp.getRoot(), "keys/node.id").isFile());

		RSASHA1Identity second = new RSASHA1Identity();
		second.setRootDir(tmp.getRoot());
		second.initFromSettings(s);
		assertEquals(first, second);
		assertEquals(first.getEID(), second.getEID());
		assertTrue(first.getEID().matches("dtn://RSASHA1-[0-9A-F]{40}"));
	}

	@Test(expected = SettingsException.class)
	public void refusesMissingFileWithoutAutogenerate() throws Exception {
		RSASHA1Identity id = new RSASHA1Identity();
		id.setRootDir(tmp.getRoot());
		id.initFromSettings(settings("id.path = none.id\n"));
	}
}
