/*
 * Tests the encrypting mirror MirrorNIOEnc and the decrypting MirrorNIODec end to end. The source
 * tree holds one nested file and one top-level file, and the nested file gets a fixed modification
 * time. Once it is mirrored into a container, the tests check that names and contents are hidden,
 * that a second run applies changes, additions and deletions, and that decryption restores names,
 * bytes and times. mirrored() is the setup each test shares.
 */
package com.fh.crococryptmirror.datafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.crypto.CryptoCentral;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MirrorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Container mirrored(File src) throws Exception {
		Fixture.write(new File(src, "a/b/deep.txt"), "deep content");
		Fixture.write(new File(src, "top.txt"), "top");
		// Set after writing, because writing resets the time; the tests expect this exact
		// millisecond value back from the header and after decryption.
		new File(src, "a/b/deep.txt").setLastModified(1234567890000L);
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		new MirrorNIOEnc(true).main(c, null);
		return c;
	}

	@Test
	public void mirrorHidesNamesAndContents() throws Exception {
		Container c = mirrored(tmp.newFolder("src"));
		// Files.walk includes the base folder itself; its name "cont" matches none of the plain
		// names.
		List<File> enc = Files.walk(c.getBaseFile().toPath()).map(p -> p.toFile()).collect(Collectors.toList());
		for (File f : enc) {
			assertFalse(f.getName().matches("a|b|deep\\.txt|top\\.txt"));
			if (f.isFile())
				assertFalse(Fixture.read(f).contains("deep content"));
		}
		DataFile df = DataFile.find("a/b/deep.txt", c);
		// find looks up a file by its plain relative path. The header size is 12, the byte length
		// of "deep content".
		assertEquals(12, df.h.getSize());
		assertEquals(1234567890000L, df.h.getModified());
		assertEquals("deep content", Fixture.plain(c, "a/b/deep.txt"));
	}

	@Test
	public void changedFilesAreRewrittenAndRemovedOnesDeleted() throws Exception {
		File src = tmp.newFolder("src");
		Container c = mirrored(src);
		Fixture.write(new File(src, "top.txt"), "top, changed");
		Fixture.write(new File(src, "a/new.txt"), "new");
		Files.delete(new File(src, "a/b/deep.txt").toPath());
		// A second run over the same container must rewrite the changed file, add the new one and
		// delete the entry whose source is gone.
		new MirrorNIOEnc(true).main(c, null);
		assertEquals("top, changed", Fixture.plain(c, "top.txt"));
		assertEquals("new", Fixture.plain(c, "a/new.txt"));
		assertNull(DataFile.find("a/b/deep.txt", c));
	}

	@Test
	public void decryptRestoresNamesBytesAndTimes() throws Exception {
		Container c = mirrored(tmp.newFolder("src"));
		File out = new File(tmp.getRoot(), "out");
		// The decrypting container shares c's base folder, key id and salt but points its plain
		// side at "out".
		Container dec = Container.make(c.getBaseString(), out.getAbsolutePath(), c.keyid(), c.getEncsalt(), false,
				CryptoCentral.getCrypto());
		new MirrorNIODec(false).main(dec, null);
		assertEquals("deep content", Fixture.read(new File(out, "a/b/deep.txt")));
		// The modification time is restored exactly, not left at the time of decryption.
		assertEquals(1234567890000L, new File(out, "a/b/deep.txt").lastModified());
		assertEquals("top", Fixture.read(new File(out, "top.txt")));
	}

	@Test
	public void decryptWithSyncRemovesStaleEntries() throws Exception {
		Container c = mirrored(tmp.newFolder("src"));
		File out = tmp.newFolder("out");
		Fixture.write(new File(out, "stale1.txt"), "s");
		Fixture.write(new File(out, "stale2.txt"), "s");
		// "out" already holds two files that are not in the container. With sync on, both are
		// removed and only the decrypted entries remain. The names are sorted so the check does
		// not depend on list order.
		Container dec = Container.make(c.getBaseString(), out.getAbsolutePath(), c.keyid(), c.getEncsalt().clone(), false,
				CryptoCentral.getCrypto());
		new MirrorNIODec(true).main(dec, null);
		String[] names = out.list();
		Arrays.sort(names);
		assertEquals("[a, top.txt]", Arrays.toString(names));
	}
}
