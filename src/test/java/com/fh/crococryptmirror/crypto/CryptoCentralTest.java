/*
 * Tests CryptoCentral's password handling: opening the key file with a wrong and a right password,
 * changing the password while encrypted files stay readable, and the rules refusenew applies to a
 * new password. The key file is shared across tests, so the password-change test restores
 * Fixture.PW in its finally block.
 */
package com.fh.crococryptmirror.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.P;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoCentralTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keyFileOpensOnlyWithItsPassword() {
		Fixture.login();
		// A wrong password makes loadpw return false instead of throwing, and a later correct call
		// still succeeds.
		assertFalse(CryptoCentral.loadpw("wrong-password".toCharArray()));
		assertTrue(CryptoCentral.loadpw(Fixture.PW));
		assertEquals(Resource.getKeyfile().getLong(P.keyid), CryptoCentral.KEYID);
	}

	@Test
	public void passwordChangeKeepsContainersReadable() throws Exception {
		File src = tmp.newFolder("src");
		Fixture.write(new File(src, "f.txt"), "kept");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		// Encrypts one file before the change, so there is existing data that must still decrypt
		// afterwards.
		DataFile.write(c, new File(src, "f.txt"), new Utils(), null);
		char[] newpw = "another-password".toCharArray();
		try {
			assertTrue(CryptoCentral.createpwsilent(newpw));
			// After createpwsilent, the old password no longer opens the key file and the new one
			// does.
			assertFalse(CryptoCentral.loadpw(Fixture.PW));
			assertTrue(CryptoCentral.loadpw(newpw));
			// Reloading the container from disk makes the read go through saved state opened under
			// the new password.
			Container again = ContainerStore.load(c.getBaseString());
			assertEquals("kept", Fixture.plain(again, "f.txt"));
		} finally {
			CryptoCentral.createpwsilent(Fixture.PW);
		}
	}

	@Test
	public void newPasswordMustBeLongAndTypedTwice() {
		// refusenew returns the text key of the rule that was broken, or null when the pair is
		// accepted. "short" fails on length, and "enough" against "enougH" fails on match, so the
		// comparison is case sensitive.
		assertEquals(T.PWTriggerCreate_len, CryptoCentral.refusenew("short".toCharArray(), "short".toCharArray()));
		assertEquals(T.PWTriggerCreate_nomatch, CryptoCentral.refusenew("long enough".toCharArray(), "long enougH".toCharArray()));
		assertNull(CryptoCentral.refusenew("long enough".toCharArray(), "long enough".toCharArray()));
	}
}
