package com.fh.crococryptmirror.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a container's own copies of the two data keys: the first encrypts the container salt
 * (ECB) and the file headers (CBC), the second the file contents (CTR).
 */
public class Crypto {

	private static final SecureRandom RANDOM = new SecureRandom();

	private byte[] key1, key2;

	/**
	 * Key objects made on first use; deinitCacheOnly drops them, the key bytes stay.
	 */
	private SecretKeySpec spec1, spec2;

	/**
	 * Keeps copies, so wiping this instance's keys leaves the caller's arrays and every other
	 * instance untouched.
	 */
	Crypto(byte[] key1, byte[] key2) {
		this.key1 = key1.clone();
		this.key2 = key2.clone();
	}

	private SecretKeySpec spec1() {
		SecretKeySpec s = spec1;
		if (s == null)
			spec1 = s = new SecretKeySpec(key1, "AES");
		return s;
	}

	private SecretKeySpec spec2() {
		SecretKeySpec s = spec2;
		if (s == null)
			spec2 = s = new SecretKeySpec(key2, "AES");
		return s;
	}

	/**
	 * A new Cipher for each call. A null iv is for ECB, which takes none. Setup failures come out
	 * as IllegalStateException.
	 */
	private static Cipher cipher(String transformation, int mode, SecretKeySpec key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance(transformation);
			if (iv == null)
				c.init(mode, key);
			else
				c.init(mode, key, new IvParameterSpec(iv));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] run(Cipher c, byte[] in) {
		try {
			return c.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ECB without padding: the input must be a whole number of 16-byte blocks, or the cipher
	 * throws.
	 */
	public byte[] ecbEnc(byte[] in) {
		return run(cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, spec1(), null), in);
	}

	public byte[] ecbDec(byte[] in) {
		return run(cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, spec1(), null), in);
	}

	/**
	 * Header encryption: the header is a whole number of blocks, so as many bytes come out as go in.
	 */
	public OutputStream makeCrocoOS(OutputStream out, byte[] iv) {
		return new CipherOutputStream(out, cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, spec1(), iv));
	}

	public byte[] makeCrocoDec(byte[] in, byte[] iv) {
		return run(cipher("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, spec1(), iv), in);
	}

	/**
	 * CTR needs no padding, so exactly as many bytes come out as go in.
	 */
	public OutputStream makeCrocoOSstream(OutputStream out, byte[] iv) {
		return new CipherOutputStream(out, cipher("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, spec2(), iv));
	}

	public InputStream makeCrocoISstream(InputStream in, byte[] iv) {
		return new CipherInputStream(in, cipher("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, spec2(), iv));
	}

	public void deinitCacheOnly() {
		spec1 = null;
		spec2 = null;
	}

	/**
	 * Zeroes this instance's key bytes, so call it only when done with the instance.
	 */
	public void deinit() {
		deinitCacheOnly();
		kill(key1, key2);
	}

	public static final byte[] randIv() {
		return randIv(16);
	}

	/**
	 * All from one shared SecureRandom; randIv() gives 16 bytes, one AES block.
	 */
	public static final byte[] randIv(int len) {
		byte[] ret = new byte[len];
		RANDOM.nextBytes(ret);
		return ret;
	}

	/**
	 * Zeroes each array in place; null entries are skipped.
	 */
	public static final void kill(byte[]... arrs) {
		for (byte[] b : arrs) {
			if (b != null)
				Arrays.fill(b, (byte) 0);
		}
	}
}
