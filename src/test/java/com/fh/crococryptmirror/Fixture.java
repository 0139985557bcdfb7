package com.fh.crococryptmirror;

import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shared test steps: the key file lives in the data folder that surefire points appdata at.
 */
public class Fixture {
	/**
	 * The same password in every test, so a key file left by an earlier test still loads.
	 */
	public static final char[] PW = "test-password".toCharArray();

	/** Logs in with PW, making the key file on first use. */
	public static void login() {
		// Any failed load, also when no key file exists yet, makes a new key file.
		if (!CryptoCentral.loadpw(PW))
			assertTrue(CryptoCentral.createpw(PW));
	}

	/** Writes a .container file the way CreateContainer does and registers it. */
	public static Container create(File src, File dest, boolean autosync) throws Exception {
		login();
		assertTrue(dest.mkdir());
		Ini ini = new Ini(ContainerStore.containerFile(dest));
		Crypto crypto = CryptoCentral.getCrypto();
		// The container salt is 16 random bytes encrypted with key 1 in ECB: one block.
		ini.setB64(P.s, crypto.ecbEnc(Crypto.randIv(16)));
		ini.set(P.src, src.getCanonicalPath());
		// KEYID was set by the login above.
		ini.set(P.keyid, CryptoCentral.KEYID);
		ini.set(P.autosync, autosync ? 1 : 0);
		ini.save();
		// Wipes only this instance's copies; the login stays.
		crypto.deinit();
		ContainerStore.registerNew(ini);
		return ContainerStore.getContainerFromBase(dest);
	}

	public static File write(File f, String content) throws Exception {
		// Creates missing parent folders.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The decrypted contents of the file at a plain path in the container. */
	public static String plain(Container c, String path) throws Exception {
		// Throws NullPointerException when no data file has that path.
		return new String(DataFile.find(path, c).plain(c).readAllBytes(), StandardCharsets.UTF_8);
	}
}
