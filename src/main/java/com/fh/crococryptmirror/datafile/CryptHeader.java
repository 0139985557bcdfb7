package com.fh.crococryptmirror.datafile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The 28 plain bytes before each data file: IV (16), key id (8), format version (4).
 */
public class CryptHeader {
	/**
	 * 16 + 8 + 4.
	 */
	public static final int SIZE = 28;
	/** The format version this program writes. */
	public static final int VERSION = 1;

	private byte[] iv = new byte[16];
	private long keyid;
	private int version = VERSION;

	public static CryptHeader instance(byte[] buf) {
		// Reads only the first SIZE bytes, big-endian as ByteBuffer reads by default; a shorter
		// buf throws.
		ByteBuffer b = ByteBuffer.wrap(buf, 0, SIZE);
		CryptHeader ch = new CryptHeader();
		b.get(ch.iv);
		ch.keyid = b.getLong();
		ch.version = b.getInt();
		return ch;
	}

	public void createOut(OutputStream out) throws IOException {
		out.write(ByteBuffer.allocate(SIZE).put(iv).putLong(keyid).putInt(version).array());
	}

	public byte[] getIV() {
		return iv;
	}

	/**
	 * Kept as given, not copied. It must be 16 bytes for createOut to keep the layout.
	 */
	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public void setKeyid(long keyid) {
		this.keyid = keyid;
	}

	/** False for a file written by a newer format version. */
	public boolean isSupported() {
		return version <= VERSION;
	}
}
