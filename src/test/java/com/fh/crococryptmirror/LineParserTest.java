package com.fh.crococryptmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void event(File f, int code) throws Exception {
		Thread.sleep(300);
		LineParser.main(f.getParent() + "/|||???|||" + f.getName() + "|||???|||" + code);
	}

	@Test
	public void createdChangedAndDeletedFilesReachTheContainer() throws Exception {
		File src = tmp.newFolder("src");
		Fixture.write(new File(src, "a/old.txt"), "old");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), true);
		new MirrorNIOEnc(true).main(c, null);
		LineParser.livecontainer = ContainerStore.getSyncContainers();

		File f = Fixture.write(new File(src, "a/b/new.txt"), "one");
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
		assertEquals("old", Fixture.plain(c, "a/old.txt"));
	}
}
