/*
 * Checks that Settings reads "namespace.key = value" lines and skips "#" comments. Size suffixes
 * scale by powers of 1000 (4k is 4000, 2M is 2000000, 3G is 3000000000), list items are split on
 * commas and trimmed, and a per-namespace view is offered. Malformed lines, missing files and ints
 * out of range must raise SettingsException.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text to a fresh temporary file and returns its path for the Settings constructor.
	 */
	private String write(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	@Test
	public void readsNamespacesAndValues() throws Exception {
		Settings s = new Settings(write("# comment\na.name = x\na.size = 4k\na.list = p, q ,r\n"
				+ "b.big = 2M\nb.huge = 3G\n"));
		assertEquals("x", s.getSetting("a", "name"));
		assertEquals(4000, s.getIntSetting("a", "size"));
		assertEquals(2000000, s.getIntSetting("b", "big"));
		// 3000000000 is larger than Integer.MAX_VALUE (2147483647), so it is read as a long.
		assertEquals(3000000000L, s.getLongSetting("b", "huge"));
		assertEquals(Arrays.asList("p", "q", "r"), s.getList("a", "list"));
		Settings b = s.getSettingsForNamespace("b");
		assertEquals("2M", b.getSetting("big"));
		// The view for namespace "b" does not see keys from namespace "a".
		assertNull(b.getSetting("name"));
	}

	@Test
	public void rejectsBadInput() throws Exception {
		Settings s = new Settings(write("a.huge = 3G\n"));
		try {
			s.getIntSetting("a", "huge");
			fail("3G fits no int");
		} catch (SettingsException e) { }
		// A line with two '=' signs and a key without a namespace are both rejected as soon as the
		// file is loaded.
		for (String bad : new String[] { "a.x = 1 = 2\n", "nonamespace = 1\n" }) {
			try {
				new Settings(write(bad));
				fail("malformed line accepted: " + bad);
			} catch (SettingsException e) { }
		}
		try {
			new Settings(new File(tmp.getRoot(), "missing").getPath());
			fail("missing file accepted");
		} catch (SettingsException e) { }
	}
}
