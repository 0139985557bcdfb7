/*
 * Tests that file-system events handed to LineParser as text lines update a mirrored container
 * that has autosync on. Each test makes a source folder under a temporary root, mirrors it once
 * with MirrorNIOEnc, publishes the sync containers to LineParser.livecontainer, then sends events
 * and checks the result through DataFile.find and the decrypted contents.
 */
package com.fh.crococryptmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void event(File f, int code) throws Exception {
		Thread.sleep(300);
		// The event line is the parent folder plus a slash, the name and the event code, joined by
		// the separator; the tests send 1 for a new file or folder, 4 for a change, 6 and 8 for a
		// rename's old and new name, and 2 for a deletion.
		LineParser.main(f.getParent() + "/|||???|||" + f.getName() + "|||???|||" + code);
	}

	/** A mirrored container with autosync, whose events LineParser takes. */
	private Container watched(File src) throws Exception {
		// The container folder sits beside the source folder, not inside it.
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), true);
		// The first mirror gives the files already present their data files before any events are
		// sent.
		new MirrorNIOEnc(true).main(c, null);
		LineParser.livecontainer = ContainerStore.getSyncContainers();
		return c;
	}

	@Test
	public void createdChangedAndDeletedFilesReachTheContainer() throws Exception {
		File src = tmp.newFolder("src");
		Fixture.write(new File(src, "a/old.txt"), "old");
		Container c = watched(src);

		File f = Fixture.write(new File(src, "a/b/new.txt"), "one");
		// The new folder's event goes before its file's.
		event(f.getParentFile(), 1);
		event(f, 1);
		assertEquals("one", Fixture.plain(c, "a/b/new.txt"));
		Fixture.write(f, "two, longer");
		event(f, 4);
		assertEquals("two, longer", Fixture.plain(c, "a/b/new.txt"));
		File renamed = new File(f.getParentFile(), "renamed.txt");
		f.renameTo(renamed);
		event(f, 6);
		event(renamed, 8);
		assertNull(DataFile.find("a/b/new.txt", c));
		assertEquals("two, longer", Fixture.plain(c, "a/b/renamed.txt"));
		renamed.delete();
		event(renamed, 2);
		assertNull(DataFile.find("a/b/renamed.txt", c));
		// A file outside the events keeps its contents.
		assertEquals("old", Fixture.plain(c, "a/old.txt"));
	}

	@Test
	public void aSiblingFolderWithTheSameBeginningStaysOut() throws Exception {
		Container c = watched(tmp.newFolder("src"));
		// src2 begins with the same letters as src but lies outside it; exactly one entry in the
		// base folder shows that nothing was written for it.
		event(Fixture.write(new File(tmp.getRoot(), "src2/s.txt"), "sibling"), 1);
		assertEquals(1, c.getBaseFile().list().length);
	}

	@Test
	public void deletingAFolderNamedLikeItsParentKeepsTheParent() throws Exception {
		File src = tmp.newFolder("src");
		// Several names, since whether a folder's own record is listed before its child is chance.
		for (int i = 0; i < 10; i++) {
			// Each folder n holds an inner folder of the same name plus y.txt beside it.
			Fixture.write(new File(src, "n" + i + "/n" + i + "/x.txt"), "x");
			Fixture.write(new File(src, "n" + i + "/y.txt"), "y");
		}
		Container c = watched(src);
		for (int i = 0; i < 10; i++) {
			File inner = new File(src, "n" + i + "/n" + i);
			Utils.deltree(inner.toPath());
			event(inner, 2);
			assertNull(DataFile.find(inner.getPath(), c));
			// After the inner folder is deleted, its data file is gone while its sibling y.txt in
			// the outer folder still decrypts.
			assertEquals("y", Fixture.plain(c, "n" + i + "/y.txt"));
		}
	}

	@Test
	public void aFolderThatCannotBeWrittenLeavesNoMapping() throws Exception {
		File src = tmp.newFolder("src");
		Fixture.write(new File(src, "a/old.txt"), "old");
		Container c = watched(src);
		File d = new File(src, "a/d");
		for (String name : DataFile.getHash(d, c))
			new File(DataFile.find("a", c).f.getParentFile(), name).createNewFile();
		event(Fixture.write(new File(d, "f.txt"), "f"), 1);
		// After the failed write no mapping for the source folder a may remain.
		assertFalse(c.hm_clearToenc.containsKey(new File(src, "a").toPath()));
	}
}
