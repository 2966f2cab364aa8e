/*
 * Checks that a Bundle survives serialization. A bundle with a random payload and two metadata
 * blocks is written out through getInputStream and then read back both from the bytes and from a
 * file, and each copy must match field by field and byte for byte. A bundle cut one byte short
 * must be refused by both readers and leave no blocks behind, and two bundles made back to back
 * must get different unique IDs.
 */
package fi.sylevik.netlab.dtn.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Builds a metadata block body: the type as encoded by Util.longToSDNV, followed by the
	 * string's bytes. The copy length is data.length(), so the string must be ASCII, as both
	 * strings used here are.
	 */
	private static byte[] meta(int type, String data) {
		byte[] t = Util.longToSDNV(type);
		byte[] b = Arrays.copyOf(t, t.length + data.length());
		System.arraycopy(data.getBytes(), 0, b, t.length, data.length());
		return b;
	}

	private static Bundle makeBundle(final byte[] payload) {
		Bundle b = new Bundle();
		b.setDefaultProcFlags();
		b.setSourceEID("dtn://node.a");
		b.setDestinationEID("dtn://scampi.service/test");
		b.setReportToEID("dtn://node.a");
		b.setCreationTimestampToNow();
		b.setLifeTime(3600);
		b.setPayload(new InputStreamProvider() {
			public long getDataLength() { return payload.length; }
			public InputStream getInputStream() { return new ByteArrayInputStream(payload); }
		});
		b.addMetadataBlock(meta(153, "type"), 0);
		b.addMetadataBlock(meta(152, "values"), 0);
		return b;
	}

	private static void assertSameBundle(Bundle a, Bundle b) throws IOException {
		assertEquals(a.getUniqueID(), b.getUniqueID());
		assertEquals(a.getSourceEID(), b.getSourceEID());
		assertEquals(a.getDestinationEID(), b.getDestinationEID());
		// Each block is looked up by type on both bundles, and the copy must hold exactly one
		// block of each type with the same body bytes.
		for (int type : new int[] { 152, 153 }) {
			Vector<Bundle.BundleBlock> ma = a.getMetadataBlocks(type), mb = b.getMetadataBlocks(type);
			assertEquals(1, mb.size());
			assertArrayEquals(bytes(ma.get(0).getBody()), bytes(mb.get(0).getBody()));
		}
		assertArrayEquals(bytes(a.getPayloadInputStream()), bytes(b.getPayloadInputStream()));
		// Comparing the full serialized streams also covers every header field not checked one by
		// one above.
		assertArrayEquals(bytes(a.getInputStream()), bytes(b.getInputStream()));
	}

	@Test(timeout = 10000)
	public void roundTripFromFileAndBytes() throws IOException {
		byte[] payload = new byte[5000];
		new java.util.Random(1).nextBytes(payload);
		Bundle b = makeBundle(payload);
		byte[] wire = bytes(b.getInputStream());
		File f = tmp.newFile();
		Files.write(f.toPath(), wire);

		Bundle fromBytes = new Bundle();
		assertTrue(fromBytes.initFromBytes(wire));
		assertSameBundle(b, fromBytes);

		// A threshold between the metadata and payload sizes keeps only the payload in the file.
		Bundle fromFile = new Bundle();
		assertTrue(fromFile.initFromFile(f, 100));
		assertSameBundle(b, fromFile);
		// bundleBlocks is read directly to show that the last block, the payload, is the
		// file-backed kind.
		Bundle.BundleBlock last = fromFile.bundleBlocks.lastElement();
		assertTrue(last instanceof Bundle.FileBackedBundleBlock);
		assertEquals(payload.length, fromFile.getPayloadSize());
		assertEquals(2, fromFile.getMetadataBlocks().size());
	}

	@Test(timeout = 10000)
	public void truncatedBundleIsRefusedAndLeftEmpty() throws IOException {
		byte[] wire = bytes(makeBundle(new byte[500]).getInputStream());
		// Dropping the final byte cuts into the trailing payload, so its declared length runs past
		// the data.
		byte[] cut = Arrays.copyOf(wire, wire.length - 1);
		Bundle b = new Bundle();
		assertFalse(b.initFromBytes(cut));
		// A refused parse must leave the bundle empty, with a total body size of zero.
		assertEquals(0, b.getTotalBodySize());

		// A file-backed payload that runs past the end of the file is refused too.
		File f = tmp.newFile();
		Files.write(f.toPath(), cut);
		assertFalse(b.initFromFile(f, 100));
		assertTrue(b.getMetadataBlocks().isEmpty());
	}

	@Test(timeout = 10000)
	public void bundlesMadeInOneSecondDiffer() {
		// Both bundles have identical fields and are created back to back, usually within the same
		// second, yet their IDs must still differ.
		Bundle a = makeBundle(new byte[1]), b = makeBundle(new byte[1]);
		assertNotEquals(a.getUniqueID(), b.getUniqueID());
	}
}
