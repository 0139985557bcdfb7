/*
 * Checks that a container made by the fixture is registered in two places: ContainerStore's
 * in-memory list and the "container" list file in the data folder. It also checks that the
 * autosync flag survives an update, that removing a container drops both entries, and that an
 * existing container folder can be loaded and registered again. Each test builds a fresh source
 * folder and container path inside its own TemporaryFolder.
 */
package com.fh.crococryptmirror.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.action.UpdateContainer;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reloads the list file from disk on every call, so it checks what was saved and not
	 * ContainerStore's cached state; an entry matches when it equals the container's base path
	 * string.
	 */
	private static boolean listedOnDisk(Container c) {
		Lin list = new Lin(new File(Resource.getDatafolder(), "container"));
		list.load();
		for (int i = 0; i < list.length(); i++)
			if (list.get(i).equals(c.getBaseString()))
				return true;
		return false;
	}

	@Test
	public void createdContainerIsListed() throws Exception {
		Container c = Fixture.create(tmp.newFolder("src"), new File(tmp.getRoot(), "cont"), false);
		assertTrue(ContainerStore.getAll().contains(c));
		assertTrue(listedOnDisk(c));
		// The new container takes the key id of the key CryptoCentral currently has loaded.
		assertEquals(CryptoCentral.KEYID, c.keyid());
	}

	@Test
	public void autosyncFlagIsSaved() throws Exception {
		Container c = Fixture.create(tmp.newFolder("src"), new File(tmp.getRoot(), "cont"), false);
		c.setAutosync(true);
		UpdateContainer.update(c);
		// Loading again by base path reads the saved state, so the flag is shown to have reached
		// disk and not only the in-memory object.
		assertTrue(ContainerStore.load(c.getBaseString()).isAutosync());
		assertTrue(Arrays.asList(ContainerStore.getSyncSources()).contains(c.getSourceString()));
	}

	@Test
	public void deleteRemovesFolderAndEntry() throws Exception {
		Container c = Fixture.create(tmp.newFolder("src"), new File(tmp.getRoot(), "cont"), false);
		// The folder is deleted before the store entry is removed, and the test expects both the
		// folder and the two list entries to be gone.
		Utils.deltree(c.getBaseFile().toPath());
		ContainerStore.remove(c);
		assertFalse(c.getBaseFile().exists());
		assertFalse(ContainerStore.getAll().contains(c));
		assertFalse(listedOnDisk(c));
	}

	@Test
	public void importedContainerIsListedWithItsSalt() throws Exception {
		Container made = Fixture.create(tmp.newFolder("src"), new File(tmp.getRoot(), "cont"), false);
		// The later load reads this folder back, so the test relies on remove only unlisting the
		// container.
		ContainerStore.remove(made);
		Container imported = ContainerStore.load(made.getBaseString());
		ContainerStore.registerExisting(imported);
		assertTrue(listedOnDisk(imported));
		assertArrayEquals(made.salt(), imported.salt());
		// A folder that holds no container loads as null rather than failing.
		assertTrue(ContainerStore.load(tmp.newFolder("empty").getAbsolutePath()) == null);
	}
}
