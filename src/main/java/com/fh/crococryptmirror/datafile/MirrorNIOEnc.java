/*
 * Mirrors a container's plain source directory into its encrypted base directory and, with sync
 * on, prunes stale encrypted entries. main validates the paths, creates the base directory,
 * records the root pair in container.hm_clearToenc and calls copyList. copyList walks each folder
 * recursively and skips junctions and a fixed set of Windows system folders. It writes or reuses
 * an encrypted folder entry for each subfolder, and encrypts a file only when no matching header
 * exists or the header's time or size differs. After each folder, sync compares the encrypted
 * listing with the plain folder, and progress is reported for the top-level listing only.
 */
package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.CrococryptMirror;
import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MirrorNIOEnc {
	private String src, dst;
	private Container container;

	public MirrorNIOEnc(boolean sync) {
		this.sync = sync;
	}

	private long sum = 0;
	private boolean sync = false;
	private final Utils utils = new Utils();

	/**
	 * Keys are matched by exact, case-sensitive equality with path.toString(), and okay is
	 * consulted for folders only; the stored value "0" is never read.
	 */
	private static HashMap<String, String> exceps = new HashMap<>();
	private static String[] exceptionlist = { "E:\\System Volume Information", "E:\\RECYCLER", "C:\\System Volume Information", "C:\\RECYCLER", "C:\\pagefile.sys", "C:\\hiberfil.sys" };
	private static boolean okay(String tmp) {
		return !exceps.containsKey(tmp);
	}

	static {
		for (int i = 0; i < exceptionlist.length; ++i)
			exceps.put(exceptionlist[i], "0");
	}

	/**
	 * Encrypts a source-Container into another container
	 * 
	 * @param cont
	 *            A container that has a source
	 * @param status
	 *            Receiver of status updates, may be null
	 * @return The elapsed time in milliseconds, or -1 if a path is missing or
	 *         the source directory does not exist.
	 * @throws Exception
	 *             If something went wrong
	 */
	public final long main(Container cont, StatusUpdate status) throws Exception {
		if (status != null) {
			this.status = status;
			this.dostatus = true;
		}

		this.container = cont;
		this.src = cont.getSourceString();
		this.dst = cont.getBaseString();

		if (src == null || dst == null || src.length() == 0 || dst.length() == 0)
			return -1;
		
		long l = System.currentTimeMillis();
		
		final Path s = Paths.get(src);
		final Path d = Paths.get(dst);

		if (!Files.exists(s, LinkOption.NOFOLLOW_LINKS))
			return -1;

		if (dostatus && status.wantsSummary())
			status.receiveLatestMessageSummary(src + " > " + dst);

		Files.createDirectories(d, emptyattr);

		// curNoof is the top-level entry count and the progress divisor; an empty source skips
		// copying, and with sync on the base directory is still pruned.
		curNoof = Utils.noOfFiles(s);
		if (curNoof > 0) {
			this.curSrc = s;
			// The sync at the end of copyList reads the encrypted folder for each plain folder
			// from this map.
			container.hm_clearToenc.put(s, d);
			copyList(s);
		} else if (sync)
			sync(s, d);

		cont.crypt().deinitCacheOnly();

		return System.currentTimeMillis() - l;
	}

	private Path curSrc = null;
	private int curNoof = 0;
	private StatusUpdate status;
	private boolean dostatus = false;
	private static final FileAttribute<?>[] emptyattr = new FileAttribute<?>[0];

	/** Copy a list from source to destination */
	private final void copyList(final Path thesrc) {
		boolean doneit = false;
		final int noof = Utils.noOfFiles(thesrc);

		sum += noof;

		int countFiles = 0;
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(thesrc)) {

			for (Path path : directoryStream) {
				++countFiles;

				final String strtmp = path.toString();
				final File filetmp = path.toFile();

				// Junctions and entries gone since the listing are skipped, including their
				// progress report.
				if (!Utils.isJunction(path) && filetmp.exists()) {
					if (Files.isDirectory(path)) {
						if (okay(strtmp)) {
							// goal is the encrypted folder, the parent of its entry file; an
							// existing entry that describes a file is deleted and a folder entry
							// is written instead. If writing throws, goal stays null and is mapped
							// as null.
							DataFile df = DataFile.getRead(filetmp, this.container);
							Path goal = null;

							if (df == null) {
								try {
									goal = Paths.get(DataFile.write(container, filetmp, utils, status).getParentFile().getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								if (!df.h.isDir()) {
									df.f.delete();
									df = null;
									try {
										goal = Paths.get(DataFile.write(container, filetmp, utils, status).getParentFile().getAbsolutePath());
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else
									goal = Paths.get(df.f.getParentFile().getAbsolutePath());
							}

							// The mapping lives only during recursion, since the child's sync
							// reads it for its own path.
							container.hm_clearToenc.put(path, goal);
							copyList(path);
							container.hm_clearToenc.remove(path);
						}
					} else {
						if (filetmp.isFile()) {
							DataFile df = DataFile.getRead(filetmp, this.container);
							Path tmpdest = null;
							if (df != null) {
								tmpdest = Paths.get(df.f.getAbsolutePath());
								// An existing entry that describes a folder is removed with its
								// whole encrypted folder, and the file is then encrypted as new.
								if (df.h.isDir()) {
									Utils.deltree(tmpdest.getParent());
									tmpdest = null;
									df = null;
								}
							}

							// checker stays true, forcing encryption, unless header time and size
							// both equal the plain file's; an exception while comparing also
							// leaves it true.
							boolean checker = true;
							try {
								if (df != null)
									if (df.h.getModified() == FileTimestamp.lastModi(path))
										if (df.h.getSize() == Files.size(path))
											checker = false;
							} catch (Exception e) {
								System.out.println("ERROR244: " + strtmp + "\n");
							}

							if (checker) {
								doneit = true;
								File dstwrite = null;
								try {
									// An existing entry is overwritten at its own path; a new one
									// gets its path from DataFile.write.
									if (df != null) {
										dstwrite = df.encwrite(container, filetmp, tmpdest.toFile(), this.utils);
									} else {
										dstwrite = DataFile.write(container, filetmp, this.utils, status);
									}
								} catch (Exception e1) {
									System.err.println(e1.getMessage() + " at " + filetmp);	
								}

								// A null result means nothing was written; with FHMODE a dialog is
								// also queued on the Swing event thread.
								if (dstwrite == null) {
									final File tmppresent = filetmp;

									System.err.println(container.getBaseString() + " not: " + tmppresent);

									if (CrococryptMirror.FHMODE)
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												JOptionPane.showMessageDialog(Launcher.frame(), container.getBaseString() + " not: " + tmppresent);										                
											}
										});
								}
							}
						}
					}

					if (thesrc == curSrc && dostatus && status.wantsProgress()) {
						status.receiveLatestProgress(countFiles * 100 / curNoof);
					}
				}
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}

		if (doneit)
			if (dostatus && status.wantsSummary())
				status.receiveLatestMessageSummary(thesrc + " > " + dst);

		// Every folder is synced here, without the entry-count check used when decrypting.
		if (sync)
				sync(thesrc, container.hm_clearToenc.get(thesrc));
	}

	/** Sync two folders */
	private final void sync(final Path dirsrc, final Path dirdst) {
		// Per plain name, allfiles marks it as seen, files2dates holds the kept entry's
		// last-modified time and files2encfiles its encrypted name.
		final HashSet<String> allfiles = new HashSet<>();
		final HashMap<String, Long> files2dates = new HashMap<>();
		final HashMap<String, String> files2encfiles = new HashMap<>();

		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirdst)) {
			for (Path path : directoryStream) {
				if(path.getFileName().toString().equals(DataFile.DIRFILE)||path.toFile().getName().equalsIgnoreCase(ContainerStore.CONTAINERFILE))
					continue;
				DataFile df = null;
				File tmp = path.toFile();

				try {
					// A folder's header is read from the DIRFILE inside it; a file of 10 bytes or
					// less is deleted without being read.
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
						df = DataFile.read2(this.container, path.resolve(DataFile.DIRFILE).toFile());
					else {
						if(tmp.exists() && tmp.length() <= 10) { //too short to be an encrypted file
							tmp.delete();
							System.err.println("Sync ExceptionB at " + path);
							continue;
						}
						df = DataFile.read2(this.container, tmp);
					}
				} catch (Exception e) {
					System.err.println("Sync ExceptionA at " + path + " with " + e.getMessage());
				}

				// Any entry whose header cannot be read is deleted.
				if (df == null) {
					path.toFile().delete();
					System.err.println("Sync ExceptionC at " + path);
					continue;
				}

				final String plainname = df.h.getNameString();
				final Path comp = dirsrc.resolve(plainname);

				if (Files.exists(comp, LinkOption.NOFOLLOW_LINKS)) {
					if (allfiles.contains(plainname)) {
						// The kept entry, renamed below, can come up again in this listing.
						if (tmp.getName().equals(files2encfiles.get(plainname)))
							continue;

						Long l = files2dates.get(plainname);
						Path todel = null, tokeep = null;

						// The newer entry wins: if the kept one has time 100 and this one 200, the
						// kept one is deleted and both maps take 200 and this name; on equal times
						// the current entry is deleted.
						if (l < tmp.lastModified()) { //delete old one
							tokeep = path;
							todel = path.getParent().resolve(files2encfiles.get(plainname));
							files2dates.put(plainname, tmp.lastModified());
							files2encfiles.put(plainname, tmp.getName());
						} else { //delete current one
							todel = path;
							tokeep = path.getParent().resolve(files2encfiles.get(plainname));
						}

						if (Files.isDirectory(todel, LinkOption.NOFOLLOW_LINKS))
							Utils.deltree(todel);
						else
							Files.delete(todel);

						File keepFile = tokeep.toFile();
						//Rename to the first available name if necessary
						{
							String name = keepFile.getName();
							// hs lists candidate encrypted names for the plain path; the loop
							// stops when the kept name equals the current candidate, skips taken
							// names and renames to the first free one. With hs = {a, b}, kept name
							// c and a existing, the entry becomes b.
							final String[] hs = DataFile.getHash(comp.toFile(), this.container);
							for (int i = 0; i < hs.length && !name.equals(hs[i]); ++i) {
								File newKeep = new File(keepFile.getParent(), hs[i]);
								if (newKeep.exists())
									continue;
								if (keepFile.renameTo(newKeep)) {
									files2encfiles.put(plainname, hs[i]);
									break;
								}
							}
						}
					} else {
						allfiles.add(plainname);
						files2dates.put(plainname, tmp.lastModified());
						files2encfiles.put(plainname, tmp.getName());
					}
				} else {
					// No plain counterpart exists, so the encrypted entry is removed.
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
						Utils.deltree(path);
					else
						Files.delete(path);
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		allfiles.clear();
		files2dates.clear();
		files2encfiles.clear();

	}

}
