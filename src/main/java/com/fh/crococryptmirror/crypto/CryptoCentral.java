package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;
import com.fh.crococryptmirror.utils.Utils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

/**
 * Holds the two data keys of the key file. The password derives a key (PBKDF2, salt s and
 * iteration count i in the key file) that wraps the data keys as ke1 and ke2; a wrong password
 * fails the unwrap.
 */
public class CryptoCentral {

	/** The key file's random id, written into each new container. */
	public static long KEYID = 0;

	static final int MINLEN = 8;
	/**
	 * Used only for newly stored passwords. Loading uses the count stored in the key file, so
	 * changing this still opens key files already written.
	 */
	private static final int ITERATIONS = 200000;

	/**
	 * The loaded data keys, null when logged out; getCrypto hands out copies of them.
	 */
	private static byte[] key1, key2;
	private static boolean INIT = false;

	/**
	 * Draws the first random bytes, so the random source is seeded before files are written.
	 */
	public static final void INIT() {
		if (INIT)
			return;
		INIT = true;
		Crypto.randIv();
	}

	/**
	 * Derives the key from pw and unwraps both data keys. Only if both succeed are the old keys
	 * replaced and KEYID set. Any failure, a missing key file among them, returns false and leaves
	 * the loaded keys as they were.
	 */
	public static final boolean loadpw(char[] pw) {
		Ini kf = Resource.getKeyfile();
		kf.load();
		byte[] kek = null;
		try {
			kek = derive(pw, kf.getB64(P.s), kf.getInt(P.i));
			byte[] k1 = wrap(Cipher.DECRYPT_MODE, kek, kf.getB64(P.ke1));
			byte[] k2 = wrap(Cipher.DECRYPT_MODE, kek, kf.getB64(P.ke2));
			// Wipes the old keys only after both unwraps have succeeded.
			logout();
			key1 = k1;
			key2 = k2;
			KEYID = kf.getLong(P.keyid);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// The derived key is wiped on every path, success or not.
			Crypto.kill(kek);
		}
	}

	/**
	 * Asks the new password twice, writes a new key file for it and loads it.
	 */
	public static final void dialog_createpw(StringResult res) {
		// Loops only on a refused answer. Cancel and a failed create both end with null.
		while (true) {
			char[][] pw = PWTrigger.ask("CrococryptMirror", T.PWTriggerCreate_pw.val(), T.PWTriggerCreate_retype.val());
			if (pw == null) {
				res.receive(null);
				return;
			}
			T refused = refusenew(pw[0], pw[1]);
			if (refused != null) {
				JOptionPane.showMessageDialog(null, refused);
				continue;
			}
			res.receive(createpw(pw[0]) ? pw[0] : null);
			return;
		}
	}

	/**
	 * A new password must be long enough and typed the same twice; returns what to tell, or null.
	 */
	static final T refusenew(char[] pw, char[] retype) {
		if (pw.length < MINLEN)
			return T.PWTriggerCreate_len;
		if (!Arrays.equals(pw, retype))
			return T.PWTriggerCreate_nomatch;
		return null;
	}

	/**
	 * Writes a key file with a new id and new random data keys for this password, then loads it.
	 */
	public static final boolean createpw(char[] pw) {
		// The id is set before store, which saves the whole key file, so the id is written
		// together with the keys.
		Resource.getKeyfile().set(P.keyid, Utils.bytesToLong(Crypto.randIv(8)));
		byte[] k1 = Crypto.randIv(32), k2 = Crypto.randIv(32);
		try {
			return store(pw, k1, k2) && loadpw(pw);
		} finally {
			// loadpw keeps its own unwrapped copies, so these can be wiped.
			Crypto.kill(k1, k2);
		}
	}

	/**
	 * Wraps the loaded data keys under a new password, so every container stays readable.
	 */
	public static final boolean createpwsilent(char[] pw) {
		// Nothing loaded means nothing to rewrap.
		if (key1 == null)
			return false;
		return store(pw, key1, key2);
	}

	/**
	 * A fresh 16-byte salt on every store. The key file is saved only after salt, count and both
	 * wrapped keys are set.
	 */
	private static boolean store(char[] pw, byte[] k1, byte[] k2) {
		Ini kf = Resource.getKeyfile();
		byte[] salt = Crypto.randIv(16), kek = null;
		try {
			kek = derive(pw, salt, ITERATIONS);
			kf.setB64(P.s, salt);
			kf.set(P.i, ITERATIONS);
			kf.setB64(P.ke1, wrap(Cipher.ENCRYPT_MODE, kek, k1));
			kf.setB64(P.ke2, wrap(Cipher.ENCRYPT_MODE, kek, k2));
			kf.save();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			Crypto.kill(kek);
		}
	}

	private static byte[] derive(char[] pw, byte[] salt, int iterations) throws GeneralSecurityException {
		// 256 bits: one AES-256 key, used only to wrap.
		PBEKeySpec spec = new PBEKeySpec(pw, salt, iterations, 256);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			// Clears the spec's own copy of the password; the caller's array is left as it is.
			spec.clearPassword();
		}
	}

	private static byte[] wrap(int mode, byte[] kek, byte[] in) throws GeneralSecurityException {
		// Key wrap adds 8 bytes: each 32-byte data key is stored as 40 bytes.
		Cipher c = Cipher.getInstance("AES/KW/NoPadding");
		c.init(mode, new SecretKeySpec(kek, "AES"));
		return c.doFinal(in);
	}

	/**
	 * A fresh instance with its own copies of the keys, which its deinit wipes.
	 */
	public static final Crypto getCrypto() {
		// Before a login key1 is null, and the clone in Crypto throws.
		return new Crypto(key1, key2);
	}

	/**
	 * Wipes the arrays in place. Crypto instances already made keep their own copies.
	 */
	public static final void logout() {
		Crypto.kill(key1, key2);
		key1 = null;
		key2 = null;
	}
}
