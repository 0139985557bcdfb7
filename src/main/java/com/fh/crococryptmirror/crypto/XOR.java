package com.fh.crococryptmirror.crypto;

public class XOR {

	/**
	 * Mixes data with key. The result is as long as the longer of the two: the key repeats over
	 * the data, and data shorter than the key counts as zeros, so every byte of both counts.
	 */
	public static final byte[] xor(byte[] data, byte[] key) {
		// E.g. 3 data bytes and a 5-byte key give 5 bytes. An empty key throws on the modulo
		// unless data is empty too.
		byte[] ret = new byte[Math.max(data.length, key.length)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) ((i < data.length ? data[i] : 0) ^ key[i % key.length]);
		}
		return ret;
	}
}
