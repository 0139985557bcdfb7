package com.fh.crococryptmirror.datafile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The header kept encrypted after the CryptHeader, 544 bytes: name length (2), name as UTF-16
 * with room for 255 characters (510), size, created and modified (8 each), flags (1), and 7
 * reserved zero bytes, which tell a header decrypted with the wrong key.
 */
public class Header {
	/**
	 * 2 + 510 + 3 * 8 + 1 + 7 = 544.
	 */
	public static final int SIZE = 544;
	public static final int NAMELEN = 255;
	private static final int DIR = 1, COMPRESSED = 2;

	/** File kinds that are compressed already, by ending. */
	private static final HashSet<String> PACKED = new HashSet<String>(Arrays.asList("zip", "gz", "tgz", "bz2", "xz",
			"7z", "rar", "jar", "jpg", "jpeg", "png", "gif", "mp3", "mp4", "m4a", "ogg", "avi", "mkv", "mov", "pdf",
			"docx", "xlsx", "pptx", "odt", "ods"));

	private String name = "";
	private long size, created, modified;
	private int flags;

	public static Header instance(byte[] buf) {
		ByteBuffer b = ByteBuffer.wrap(buf);
		// The length is read first; a buffer of any size other than SIZE is refused right after.
		int len = b.getShort();
		if (buf.length != SIZE || len < 0 || len > NAMELEN)
			throw new IllegalArgumentException("not a header");
		char[] name = new char[len];
		// The char view starts at the current position, 2, just after the length.
		b.asCharBuffer().get(name);
		// Skips the unused rest of the name area.
		b.position(2 + 2 * NAMELEN);
		Header h = new Header();
		h.name = new String(name);
		h.size = b.getLong();
		h.created = b.getLong();
		h.modified = b.getLong();
		h.flags = b.get();
		// The 7 reserved bytes must all be zero.
		while (b.hasRemaining()) {
			if (b.get() != 0)
				throw new IllegalArgumentException("not a header");
		}
		return h;
	}

	public void createOut(OutputStream out) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(SIZE);
		// The length in chars, the unit NAMELEN limits.
		b.putShort((short) name.length());
		// Writing through the view does not move b's position, hence the explicit position next.
		b.asCharBuffer().put(name);
		b.position(2 + 2 * NAMELEN);
		// The reserved bytes stay zero from allocate.
		b.putLong(size).putLong(created).putLong(modified).put((byte) flags);
		out.write(b.array());
	}

	public String getNameString() {
		return name;
	}

	/**
	 * The limit counts UTF-16 chars, so 255 of them fill the 510-byte area.
	 */
	public void setName(String name) {
		if (name.length() > NAMELEN)
			throw new IllegalArgumentException("name too long: " + name);
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public boolean isDir() {
		return (flags & DIR) != 0;
	}

	public void setDir() {
		flags |= DIR;
	}

	public boolean isCompressed() {
		return (flags & COMPRESSED) != 0;
	}

	/**
	 * Compresses unless the file is of a kind that is compressed already.
	 */
	public void optCompressed(String path) {
		// The text after the last dot, lower-cased; with no dot, the whole path. E.g.
		// "a/Photo.JPG" gives "jpg", which stays uncompressed.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (PACKED.contains(ext))
			flags &= ~COMPRESSED;
		else
			flags |= COMPRESSED;
	}
}
