package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.XOR;
import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Layout on disk: a 28-byte CryptHeader in plain form, then a 544-byte Header encrypted with the
 * CryptHeader IV, then the content as a deflate stream encrypted in a separate stream. Directories
 * keep this record in a DIRFILE inside the encrypted folder.
 */
public class DataFile {
	// crypt header (28 bytes) followed by the encrypted header (544 bytes)
	public static final int HEADER_SIZE = 572;
	/**
	 * 946684800000 ms is 2000-01-01T00:00:00Z. Subtracting one hour gives 1999-12-31T23:00:00Z.
	 */
	public static final long DEFAULT_TIME = 946684800000L - 1000 * 60 * 60;
	/**
	 * Name of the record file inside an encrypted directory. Lookups that list a folder skip it,
	 * so it is never taken for a child entry.
	 */
	public static final String DIRFILE = ".x";

	static {
		CryptoCentral.INIT();	
	}
	
	/**
	 * Pool of SHA-512 digests, so that each name hash does not need its own getInstance. If the
	 * static block fails the pool stays empty, and mdget then throws on remove(0).
	 */
	private static ArrayList<MessageDigest> mds = new ArrayList<MessageDigest>(
			20);
	static {
		try {
			for (int i = 0; i < 10; i++) {
				mds.add(MessageDigest.getInstance("SHA512"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final byte[] mdget(byte[] inval)
	{	
		MessageDigest md;
		
			// The remove and the add are not synchronized. Only the refill holds the lock, so
			// concurrent callers share the list without protection.
			md = mds.remove(0);
		
		md.reset();
		// Refill once fewer than 5 are left. The loop adds until 21 entries are present, counting
		// from the current size.
		if(mds.size()<5)
		{
			synchronized (mds) {
				for (int i = mds.size(); i <= 20; i++) {
					   
							try {
								mds.add(MessageDigest.getInstance("SHA512"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						
				}
				
			}
			
		}
		// The digest is 64 bytes. Every name slice taken below comes from this value: offset 3,
		// then 6 and 9, then the 4 bytes at offset 59.
		byte[] ret =  md.digest(inval);
		mds.add(md);
		return ret;
	}

	@SuppressWarnings("ucd")
	public File f;
	@SuppressWarnings("ucd")
	public Header h;
	@SuppressWarnings("ucd")
	public CryptHeader ch;

	public DataFile(File f, Header h, CryptHeader ch) {
		super();
		this.f = f;
		this.h = h;
		this.ch = ch;
	}

	/*
	 * creates the encrypted file (or directory) for org, trying the hashed
	 * candidate names in turn
	 */
	@SuppressWarnings("null")
	public static File make2(File org, Container c) {
		try {
			boolean adir = org.isDirectory();
			// Encrypted names are derived only from the plain name mixed with the container salt,
			// not from its path. Two files with the same name in different folders therefore get
			// the same candidates. Each candidate is created inside its own parent through
			// makeSubpath.
			byte[] dig = mdget(XOR.xor(org.getName().getBytes("UTF-8"),
					c.salt()));
			byte[] erg = new byte[3];
			// 3 bytes encode to exactly 4 URL-safe Base64 characters without padding. The 4-byte
			// fallback below encodes to 6 characters.
			System.arraycopy(dig, 3, erg, 0, erg.length);
			String filename = Base64.encodeBase64URLSafeString(erg);
			File tmp = c.makeSubpath(org, filename);
			// A candidate is used only if it did not exist and createNewFile or mkdir succeeded.
			// This atomic create reserves the name against a colliding entry.
			boolean nok = tmp.exists() || !createNcheck(tmp, adir);
			if (nok) { // try the next two 3-byte slices of the digest
				// i takes the values 0 and 3, so the digest offsets tried are 6 and 9. The order
				// must match getRead and getHash, or files become unreadable.
				for (int i = 0; i < 4 && nok; i += 3) {
					System.arraycopy(dig, 6 + i, erg, 0, erg.length);
					filename = Base64.encodeBase64URLSafeString(erg);
					tmp = c.makeSubpath(org, filename);
					nok = (tmp.exists() || !createNcheck(tmp, adir));
				}
				if (nok) {
					erg = new byte[4];
					System.arraycopy(dig, dig.length - 5, erg, 0, erg.length);
					filename = Base64.encodeBase64URLSafeString(erg);
					tmp = c.makeSubpath(org, filename);
					// The last candidate is only tested for existence and is not created here. For
					// a file, the FileOutputStream in write creates it later.
					if (tmp.exists()) {
							System.err.println("ERR");
						return null;
					}
				}

			}
			if (org.isDirectory())
				tmp.mkdir();

			return tmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final boolean createNcheck(File tmp, boolean dir) {
		try {
			if (dir)
				return tmp.mkdir();
			return tmp.createNewFile();
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * reads the crypted file for org, c is the container where the file is put
	 */

	public static DataFile getRead(File org, Container c) {
		try {
			DataFile ret = null;
			byte[] dig = mdget(XOR.xor(org.getName().getBytes("UTF-8"),
					c.salt()));
			byte[] erg = new byte[3];
			System.arraycopy(dig, 3, erg, 0, erg.length);
			String filename = Base64.encodeBase64URLSafeString(erg);
			File tmp = c.makeSubpath(org, filename);
			if (tmp.exists()) {
				// A record of 10 bytes or less cannot hold the 572-byte header. It is treated as a
				// leftover from an interrupted sync and deleted, and the search continues with the
				// next candidate.
				if(tmp.isFile() && tmp.length()<=10)
				{
					tmp.delete();
					System.err.println("Sync ExceptionE at "+tmp);
				}
				else
				{ 
					ret = isFile(org, tmp, c.crypt());

					if (ret != null) {
						return ret;
					}
				}
			}
			// Candidates are tried in the same order make2 assigns them. The first one whose
			// decrypted header name equals org's name wins, which resolves hash collisions.
			for (int i = 0; i < 4; i += 3) {
				System.arraycopy(dig, 6 + i, erg, 0, erg.length);
				filename = Base64.encodeBase64URLSafeString(erg);
				tmp = c.makeSubpath(org, filename);
				if (tmp.exists()) {
					ret = isFile(org, tmp, c.crypt());
					if (ret != null) {
						return ret;
					}
				}
			}
			erg = new byte[4];
			System.arraycopy(dig, dig.length - 5, erg, 0, erg.length);
			filename = Base64.encodeBase64URLSafeString(erg);
			tmp = c.makeSubpath(org, filename);
			if (tmp.exists()) {
				ret = isFile(org, tmp, c.crypt());
				if (ret != null) {
					return ret;
				}
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/*
	 * reads the crypted file enc and checks that it belongs to org
	 */
	public static DataFile isFile(File org, File enc , Crypto crypto) {
		RandomAccessFile raf = null;
		try {
			// A directory's metadata lives in its DIRFILE. The returned DataFile.f points at that
			// file, not at the folder.
			if(enc.isDirectory()) enc = new File(enc,DIRFILE);
			raf = new RandomAccessFile(enc, "r");

			byte[] buf = new byte[CryptHeader.SIZE];
			raf.readFully(buf);
			CryptHeader ch = CryptHeader.instance(buf);

			buf = new byte[Header.SIZE];
			raf.readFully(buf);

			buf = crypto.makeCrocoDec(buf, ch.getIV());
			Header h = Header.instance(buf);
			// A match is decided only by the plain name stored in the header. The caller relies on
			// this, because candidate names can collide.
			if (!org.getName().equals(h.getNameString())) {
				return null;
			}

			return new DataFile(enc, h, ch);
		} catch (Exception e) {
			System.err.print(org+": ");
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * writes a file org incrypted into container c
	 */
	public static File write(Container c, File org, Utils utils, StatusUpdate status) {

		return write(c, org, null, true, utils, status);
	}

	/*
	 * writes a file org into container c; dest is the destination file, if
	 * == null the filename is generated; the content is only written if
	 * fullfile is true
	 */
	@SuppressWarnings("resource")
	public static File write(Container c, File org, File dest,
			boolean fullfile, Utils utils, StatusUpdate status) {
		FileOutputStream fos = null;
		File destfile = null;
		try {

			if (dest == null) {
				if (org.isDirectory()) {
					destfile = make2(org, c);
					// make2 already created the encrypted folder. The header is written into the
					// DIRFILE inside it; a null from make2 stays null.
					if (destfile != null)
						destfile = new File(destfile, DIRFILE);
				} else
					destfile = make2(org, c);
			} else
				destfile = dest;
			
			if ( status!=null && status.wantsDetails()) {
				status.receiveLatestMessageDetails(org + " > " + destfile);

			}
			if (destfile == null) {
				System.err.println("NO WAY - rename file / cannot be done "
						+ org.getAbsolutePath());
				return null;
			}

			String org_path = org.getAbsolutePath();

			Header h = new Header();

			if (org.isFile()) {
				h.optCompressed(org_path);

			} else {
				if (org.isDirectory()) {
					h.setDir();
				}
			}
			
			FileTimestamp.FileTimestamp_Info fti = FileTimestamp.getTimes(org_path);
			h.setCreated(fti.creation);
			h.setModified(fti.modification);

			if (h.isDir()) {
				h.setSize(0);
			} else {
				h.setSize(org.length());
			}
			h.setName(org.getName());

			CryptHeader ch = new CryptHeader();
			ch.setIV(Crypto.randIv());
			ch.setKeyid(c.keyid());

			// The plain CryptHeader is written first and flushed before the crypto stream wraps
			// fos. Readers take exactly 28 bytes before decrypting.
			fos = new FileOutputStream(destfile);
			ch.createOut(fos);
			fos.flush();
			OutputStream out = c.crypt().makeCrocoOS(fos, ch.getIV());

			h.createOut(out);

			out.flush();
			// Closing the header stream also closes fos. That is why the content is written by
			// reopening the file in append mode, with a second stream type starting at offset
			// HEADER_SIZE.
			out.close();
			if (org.isFile() && fullfile) {
				fos = new FileOutputStream(destfile, true);
				out = c.crypt().makeCrocoOSstream(fos, ch.getIV());
				// When optCompressed decides against compressing, the content still goes through a
				// deflate stream with level 0. plain() always inflates, so the framing must stay
				// identical.
				int compress = Deflater.NO_COMPRESSION;

				if (h.isCompressed()) {
					compress = Deflater.BEST_SPEED;
				}
				DeflaterOutputStream zos = new DeflaterOutputStream(out,
						new Deflater(compress), Utils.ZIPBUFFERSIZE, true);
				FileInputStream fis = new FileInputStream(org);
				boolean copied = utils.copy(fis, zos);
				fis.close();
				zos.flush();
				fos.flush();
				zos.close();
				fos.close();
				// A copy that failed partway leaves a truncated record, which is thrown away below.
				if (!copied)
					throw new IOException("copy failed: " + org);
			}

			return destfile;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception. The partial destination is deleted so that a corrupt
		// record cannot later match by name.
		try {
			if (fos != null)
				fos.close();
		} catch (Exception ex) {

		}
		try {
			if (destfile != null)
				destfile.delete();
		} catch (Exception ex) {

		}
		
			return null;
	}

	/*
	 * gives an InputStream for this encrypted file
	 */

	public InputStream plain(Container c) {
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			// Skips the 572-byte header. The content stream is keyed by the same IV as the header.
			raf.seek(HEADER_SIZE);
			FileInputStream fis = new FileInputStream(raf.getFD());
			InputStream in = c.crypt().makeCrocoISstream(fis, ch.getIV());
			// The caller owns the returned stream. Closing it releases the RandomAccessFile's
			// descriptor.
			return new InflaterInputStream(in, new Inflater(), Utils.ZIPBUFFERSIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/*
	 * This gives the plain size - used only for checking
	 */
	@SuppressWarnings("null")
	public long plainSizeOnly(Container c, Utils utils) {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(HEADER_SIZE);
			FileInputStream fis = new FileInputStream(raf.getFD());
			InputStream in = c.crypt().makeCrocoISstream(fis, ch.getIV());
			InflaterInputStream dis = new InflaterInputStream(in, new Inflater(), Utils.ZIPBUFFERSIZE);
			int len = 0;
			long l = 0;
			while (true) {
				// Inflates all content and discards it, only counting bytes. Any failure returns
				// -1, including an EOFException raised by a truncated stream.
				len = dis.read(utils.DUMMYBUFFER);
				if (len < 0)
					break;
				l += len;
			}
			dis.close();
			raf.close();
			return l;
		} catch (EOFException efe) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/*
	 * This encrypts the file org into the container with the help of the
	 * information out of DataFile
	 */
	@SuppressWarnings("null")
	public File encwrite(Container c, File org, File destfile, Utils utils) {
		// Reuses this DataFile's Header and CryptHeader objects, overwriting their fields, but
		// draws a fresh IV. Unlike write, content is always written for regular files.
		File ret = null;
		FileOutputStream fos = null;
		try {
			if (org.isDirectory() && destfile != null) {
				destfile = new File(destfile, DIRFILE);
			}
			if (destfile == null) {
				System.err.println("NO WAY - rename file / cannot be done "
						+ org.getAbsolutePath());
				return ret;
			}

			String org_path = org.getAbsolutePath();

			if (org.isFile()) {
				h.optCompressed(org_path);

			} else {
				if (org.isDirectory()) {
					h.setDir();
				}
			}

			FileTimestamp.FileTimestamp_Info fti = FileTimestamp.getTimes(org_path);
			h.setCreated(fti.creation);
			h.setModified(fti.modification);

			if (h.isDir()) {
				h.setSize(0);
			} else {
				h.setSize(org.length());
			}
			h.setName(org.getName());

			ch.setIV(Crypto.randIv());
			fos = new FileOutputStream(destfile);
			ch.createOut(fos);
			fos.flush();
			OutputStream out = c.crypt().makeCrocoOS(fos, ch.getIV());

			h.createOut(out);

			out.flush();
			out.close();
			if (org.isFile()) {
				fos = new FileOutputStream(destfile, true);
				out = c.crypt().makeCrocoOSstream(fos, ch.getIV());
				int compress = Deflater.NO_COMPRESSION;

				if (h.isCompressed()) {
					compress = Deflater.BEST_SPEED;
				}
				DeflaterOutputStream zos = new DeflaterOutputStream(out,
						new Deflater(compress), Utils.ZIPBUFFERSIZE, true);
				FileInputStream fis = new FileInputStream(org);
				boolean copied = utils.copy(fis, zos);
				fis.close();
				zos.flush();
				fos.flush();
				zos.close();
				fos.close();
				if (!copied)
					throw new IOException("copy failed: " + org);
			}

			return destfile;

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (fos != null)
				fos.close();
		} catch (Exception ex) {

		}
		try {
			if (destfile != null)
				destfile.delete();
		} catch (Exception ex) {

		}
		return null;

	}

	/***
	 * givs the hashes for org
	 * 
	 * @param org
	 * @param c
	 * @return the four candidate encrypted names
	 */
	public static String[] getHash(File org, Container c) {
		// Same candidate order as make2 and getRead: offset 3, offset 6, offset 9, then the last
		// 5..2 bytes. Returns null if hashing fails.
		String[] ret = new String[4];

		try {
			byte[] dig = mdget(XOR.xor(org.getName().getBytes("UTF-8"),
					c.salt()));
			byte[] erg = new byte[3];
			System.arraycopy(dig, 3, erg, 0, erg.length);
			String filename = Base64.encodeBase64URLSafeString(erg);
			ret[0] = filename;

			for (int i = 0; i < 4; i += 3) {
				System.arraycopy(dig, 6 + i, erg, 0, erg.length);
				filename = Base64.encodeBase64URLSafeString(erg);
				if (i == 0)
					ret[1] = filename;
				else
					ret[2] = filename;
			}

			erg = new byte[4];
			System.arraycopy(dig, dig.length - 5, erg, 0, erg.length);
			filename = Base64.encodeBase64URLSafeString(erg);
			ret[3] = filename;
			return ret;

		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;

	}

	/***
	 * 
	 * @param encf
	 *            Encoded file
	 * @param c
	 *            Container
	 * @return plain File
	 */
	public static File makePlain(File encf, Container c, Utils utils) {
		return makePlain(encf, c, false, utils);
	}

	public static File makePlain(File encf, Container c, boolean donothing, Utils utils) {
		try (RandomAccessFile raf = new RandomAccessFile(encf, "r")) {

			byte[] buf = new byte[CryptHeader.SIZE];
			raf.readFully(buf);
			CryptHeader ch = CryptHeader.instance(buf);
			buf = new byte[Header.SIZE];
			raf.readFully(buf);
			buf = c.crypt().makeCrocoDec(buf, ch.getIV());
			Header h = Header.instance(buf);
			// The decrypted name becomes a child path of the output folder. Any name containing
			// separators, NUL, "." or ".." is rejected so that output cannot leave that folder.
			if (!isSingleName(h.getNameString())) {
				raf.close();
				System.err.println("makePlain error at: " + encf);
				return null;
			}
			Path cached = null;
			// look up the plain folder of the encrypted parent
			File dummy = null;
			try {
				dummy = encf.getParentFile();
				// For a DIRFILE the encrypted parent is one level higher, because the DIRFILE sits
				// inside the directory it describes.
				if(encf.getName().equalsIgnoreCase(DIRFILE))
					dummy = dummy.getParentFile();
			} catch (Exception ex) {
			}

			// Maps the encrypted parent folder to its plain counterpart. When no mapping exists,
			// output goes directly under the source root.
			if (c.hm_encToclear.containsKey( Paths.get(dummy.getAbsolutePath()))) {
				cached = c.hm_encToclear.get( Paths.get(dummy.getAbsolutePath()));

			}
			File newout = null;
			if (cached == null)
				newout = new File(c.getSourceFile(), h.getNameString());
			else {
				
				newout = new File(cached.toFile(), h.getNameString());
			}
			if (donothing) {
				raf.close();
				return newout;
			}
			if (h.isDir()) {
				newout.mkdir();
			} else {
				FileInputStream fis = new FileInputStream(raf.getFD());
				FileOutputStream fos = new FileOutputStream(newout);
				InputStream in = c.crypt().makeCrocoISstream(fis, ch.getIV());
				InflaterInputStream dis = new InflaterInputStream(in, new Inflater(), Utils.ZIPBUFFERSIZE);
				// A copy that failed partway is no restore: its times are not reset and null is
				// returned.
				if (!utils.copy(dis, fos)) {
					System.err
							.println("makePlain error at: " + encf);
					fos.close();
					dis.close();
					return null;
				}
				fos.flush();
				fos.close();
				dis.close();
			}
			raf.close();
			// Timestamps are restored after the content is closed, so the write does not overwrite
			// the modification time.
			FileTimestamp.resetTimes(newout.getAbsolutePath(), h.getCreated(), h.getModified());
			return newout;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/*
	 * true if name is a single file name without any folder parts
	 */
	private static boolean isSingleName(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
			return false;
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& name.indexOf('\0') < 0;
	}

	/*
	 * reads a crypted file
	 */
	public static DataFile read2(Container c, File encf) {
		try (RandomAccessFile raf = new RandomAccessFile(encf, "r")) {

			byte[] buf = new byte[CryptHeader.SIZE];
			raf.readFully(buf);
			CryptHeader ch = CryptHeader.instance(buf);
			buf = new byte[Header.SIZE];
			raf.readFully(buf);
			buf = c.crypt().makeCrocoDec(buf, ch.getIV());
			Header h = Header.instance(buf);
			raf.close();
			return new DataFile(encf, h, ch);
		} catch (Exception e) {
			System.err.println("read2 error at " + encf);
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * return the CryptHeader from an encrypted file
	 * 
	 * @param encf
	 */
	@SuppressWarnings("resource")
	public static CryptHeader readHeader(File encf) {
		try (RandomAccessFile raf = new RandomAccessFile(encf, "r")) {
			byte[] buf = new byte[CryptHeader.SIZE];
			raf.readFully(buf);
			CryptHeader ch = CryptHeader.instance(buf);
			raf.close();
			return ch;
		} catch (Exception e) {
			System.out.println(encf);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * shows a Directory from the encrypted container (for debug purposes)
	 * 
	 * @param dir
	 * @param c
	 */
	public static final void showDir(File dir, Container c) {
		// if its a dir we have to show the .x file in th subfolder
		for (File f : dir.listFiles()) {
			System.out.println(f.getAbsolutePath() + ": ");
			if (f.isDirectory()) {
				System.out.print("(a dir)");
				f = new File(f, DIRFILE);
			}
			DataFile df = read2(c, f);
			if (df != null)
				System.out.print(df.h.getNameString() + ", " + df.h.getSize());
			System.out.println();
		}
	}

	/**
	 * Finds a DataFile for a specific "/" path. "/" is used as separator for
	 * the parts
	 * 
	 * @param plainsubfolder
	 * @param c
	 */
	@SuppressWarnings("ucd")
	public static final DataFile find(String plainsubfolder, Container c) {
		if (plainsubfolder == null || plainsubfolder.length() == 0)
			return null;
		try {
			// An absolute path under the source, such as "C:\src\a" or "/src/a", is made
			// relative by stripping the source-root prefix.
			if (plainsubfolder.startsWith(c.getSourceString() + File.separator)) {
				plainsubfolder = plainsubfolder.substring(c.getSourceString()
						.length(), plainsubfolder.length());
			}
		} catch (Exception ex) {
		}
		plainsubfolder = plainsubfolder.replace('\\', '/').trim();

		if (plainsubfolder.endsWith("/")) {
			plainsubfolder = plainsubfolder.substring(0, plainsubfolder
					.length() - 1);
		}
		// The source root itself has no data file.
		if (plainsubfolder.length() == 0)
			return null;
		if (plainsubfolder.charAt(0) == '/')
			plainsubfolder = plainsubfolder.substring(1, plainsubfolder
					.length());
		String[] parts = plainsubfolder.split("/");
		int item = 0;
		File cur = c.getBaseFile();
		boolean search = true;
		while (item < parts.length && search) {
			search = false;
			// Resolves one part per pass by decrypting every entry in the current folder. The
			// search stops at the first part with no match.
			for (File f : cur.listFiles()) {
				// The folder's own DIRFILE holds the folder's name, not a child's.
				if (f.getName().equals(DIRFILE))
					continue;
				if (f.isDirectory()) {
					f = new File(f, DIRFILE);
				}
				if (f.getName().equals(ContainerStore.CONTAINERFILE))
					continue;
				DataFile df = read2(c, f);
				if (df == null) {
					System.err.println(f + " not found");
					continue;
				}
				if (df.h.getNameString().equals(parts[item])) {
					search = true;
					item++;
					if (df.h.isDir()) {
						cur = f.getParentFile();
						break;
					}
					cur = f;
					break;
				}
			}

		}
		if (search) {
			if (cur.isDirectory()) {
				cur = new File(cur, DIRFILE);
			}
			return read2(c, cur);
		}
		return null;
	}

	/**
	 * Finds the File for a specific "/" path. "/" is used as separator for the
	 * parts c is the source container "cache" contains the case sensitiv
	 * building of paths
	 * 
	 * @param plainsubfolder
	 * @param c
	 */
	public static final File findOcreate2(String plainsubfolder, String parent,
			Container c, HashMap<String, String> cache, Utils utils) {
		// parent is looked up as a key of cache, which holds encrypted paths by plain parent. The
		// equality test just below is a reference comparison, not equals.
		String enc_cached = cache.get(parent);
		// parent is cached: look up or create the entry below it
		if (enc_cached != null) {
			// if trival
			if (plainsubfolder == parent)
				return new File(enc_cached);
			else {
				Path p = Paths.get(parent);
				// The temporary clear-to-encrypted mapping lets makeSubpath place the child under
				// the cached encrypted parent. It is removed again before returning.
				c.hm_clearToenc.put(p , Paths.get(enc_cached));
				File org = new File(plainsubfolder);
				DataFile df_check = getRead(org, c);
				File ret = null;
				if (df_check != null) {
					ret = df_check.f;
				} else {
					ret = make2(org, c);
				}
				c.hm_clearToenc.remove(p);
				return ret;
			}
		}
		if (plainsubfolder == null || plainsubfolder.length() == 0)
			return null;
		try {
			if (plainsubfolder.startsWith(c.getSourceString() + File.separator)) { // absolute path under the source, make it relative
				plainsubfolder = plainsubfolder.substring(c.getSourceString()
						.length(), plainsubfolder.length());

			}
		} catch (Exception ex) {
		}
		plainsubfolder = plainsubfolder.replace('\\', '/').trim();

		if (plainsubfolder.endsWith("/")) {
			plainsubfolder = plainsubfolder.substring(0, plainsubfolder
					.length() - 1);
		}
		// The source root itself has no data file.
		if (plainsubfolder.length() == 0)
			return null;
		if (plainsubfolder.charAt(0) == '/')
			plainsubfolder = plainsubfolder.substring(1, plainsubfolder
					.length());
		String[] parts = plainsubfolder.split("/");
		int item = 0;
		File cur = c.getBaseFile();
		boolean search = true;
		File orgway = c.getSourceFile();
		ArrayList<Path> added = new ArrayList<Path>();
		while (item < parts.length && search) {
			search = false;
			File[] tmp = cur.listFiles();
			if (tmp != null && tmp.length > 0) {
				for (File f : cur.listFiles()) {
					if (f.getName().equals(ContainerStore.CONTAINERFILE))
						continue;
					if (f.getName().equals(DIRFILE))
						continue;
					if (f.isDirectory()) {
						f = new File(f, DIRFILE);

					}
					DataFile df = read2(c, f);
					if (df == null) {
						System.err.println(f + " not found");
						continue;
					}
					if (df.h.getNameString().equals(parts[item])) {
						orgway = new File(orgway, parts[item]);
						search = true;
						item++;
						if (df.h.isDir()) {
							cur = f.getParentFile();
							break;
						}
						cur = f;
						break;
					}
				}
			}
			if (!search) { // a miss, we need to create underlying dirs
				// Every prefix that was already resolved is registered, so that make2 and write
				// can place new entries under the current encrypted folder. All of them are
				// removed after the loop.
				if (item > 0) {
					c.hm_clearToenc.put(orgway.toPath(), cur.toPath());
					added.add(orgway.toPath());
				}
				orgway = new File(orgway, parts[item]);
				search = true;
				item++;
				// A missing non-directory only gets its encrypted name reserved, and the walk
				// ends. A missing directory is written in full, including its DIRFILE, and the
				// walk continues inside it.
				if (!orgway.isDirectory()) {
					cur = make2(orgway, c);
					break;
				} else {
					cur = write(c, orgway, utils, null);
					// A folder that cannot be written ends the walk as a miss.
					if (cur == null) {
						search = false;
						break;
					}
					cur = cur.getParentFile();
				}

			}
		}
		for (Path p : added) {
			c.hm_clearToenc.remove(p);
		}
		added.clear();
		added = null;

		if (search) {
			if (cur.isDirectory()) {
				return cur;
			} else {
				// means sometimes, that this is a invalid Encrypted file with
				// filelen==0
				if (cur.length() == 0) {
					cur.delete();
				}
				return cur;
			}
		}
		return null;
	}

}
