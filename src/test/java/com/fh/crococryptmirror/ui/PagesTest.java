/*
 * Tests the UI pages loaded through MENU and the texts in T. The combined pages must name every
 * UIMaker action and link the container, start and about pages, and every T value must differ from
 * its name. A container is created first so the container page is loaded with one present.
 */
package com.fh.crococryptmirror.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.Fixture;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PagesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pagesReachEveryActionAndPage() throws Exception {
		Fixture.create(tmp.newFolder("src"), new File(tmp.getRoot(), "cont"), false);
		String pages = MENU.container.load() + MENU.containerempty.load() + MENU.start.load() + MENU.about.load();
		for (UIMaker.ACTIONS a : UIMaker.ACTIONS.values())
			assertTrue(a.name(), pages.contains("name=\"" + a.name()));
		for (MENU m : new MENU[] { MENU.container, MENU.start, MENU.about })
			assertTrue(m.name(), pages.contains("href=\"file:/" + m.name() + "\""));
		assertTrue(MENU.intro.load().contains("name=\"sub1\""));
		// No "###" marker may remain in any loaded page.
		assertTrue(!pages.contains("###"));
	}

	@Test
	public void everyTextIsThere() {
		for (T t : T.values())
			assertNotEquals(t.name(), t.name(), t.val());
	}
}
