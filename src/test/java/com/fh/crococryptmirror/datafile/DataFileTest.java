/*
 * Tests DataFile and its headers: hashed names for long names with a shared beginning differ, and
 * a file whose header no longer decrypts is refused on read. Also checked: a folder whose
 * candidate names are all taken is not written, CryptHeader rejects a version above VERSION, and
 * Header skips compression for an already packed file type.
 */
package com.fh.crococryptmirror.datafile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void longNamesWithTheSameBeginningGetDifferentNames() throws Exception {
		File src = tmp.newFolder("src");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		// The shared prefix is longer than the salt, so the names differ only after it. Their
		// first candidate hashes must still differ.
		String common = "a-long-name-that-is-longer-than-the-salt-";
		assertNotEquals(DataFile.getHash(new File(src, common + "1.txt"), c)[0],
				DataFile.getHash(new File(src, common + "2.txt"), c)[0]);
	}

	@Test
	public void headerThatDoesNotDecryptIsRefused() throws Exception {
		File src = tmp.newFolder("src");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		File enc = DataFile.write(c, Fixture.write(new File(src, "f.txt"), "x"), new Utils(), null);
		assertNotNull(DataFile.read2(c, enc));
		try (RandomAccessFile raf = new RandomAccessFile(enc, "rw")) {
			// Zeroes the last 16 bytes of the header. read2 succeeds before this and returns null
			// after it, rather than throwing.
			raf.seek(DataFile.HEADER_SIZE - 16);
			raf.write(new byte[16]);
		}
		assertNull(DataFile.read2(c, enc));
	}

	@Test
	public void aFolderWhoseNamesAreAllTakenIsNotWritten() throws Exception {
		File src = tmp.newFolder("src");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		File d = new File(src, "d");
		d.mkdir();
		// getHash yields several candidate names. Creating a file for each one in the base folder
		// leaves none free, and write then returns null.
		for (String name : DataFile.getHash(d, c))
			new File(c.getBaseFile(), name).createNewFile();
		assertNull(DataFile.write(c, d, new Utils(), null));
	}

	@Test
	public void newerFormatIsNotSupported() {
		// The version is read as an int right after 24 zero bytes. VERSION + 1 is unsupported,
		// while VERSION itself is supported.
		byte[] buf = ByteBuffer.allocate(CryptHeader.SIZE).put(new byte[24]).putInt(CryptHeader.VERSION + 1).array();
		assertFalse(CryptHeader.instance(buf).isSupported());
		buf = ByteBuffer.allocate(CryptHeader.SIZE).put(new byte[24]).putInt(CryptHeader.VERSION).array();
		assertTrue(CryptHeader.instance(buf).isSupported());
	}

	@Test
	public void packedKindsAreNotCompressedAgain() {
		Header h = new Header();
		// The extension check ignores case, since ".JPG" is not compressed. The same Header
		// switches back to compressed for ".txt".
		h.optCompressed("/x/photo.JPG");
		assertFalse(h.isCompressed());
		h.optCompressed("/x/notes.txt");
		assertTrue(h.isCompressed());
	}
}
