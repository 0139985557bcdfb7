/*
 * Restores a container's encrypted base directory into its plain source directory. main checks
 * both paths, creates the destination, records the root pair in container.hm_encToclear and calls
 * copyList, which walks each folder recursively. A subfolder gets its plain name from the DIRFILE
 * entry inside it. A data file is passed to DataFile.makePlain again only when its header's
 * modified time or size differs from the plain file. Pair entries in both container maps exist
 * only while their subfolder is processed, so sync can look up the plain folder of the folder just
 * finished.
 */
package com.fh.crococryptmirror.datafile;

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

public class MirrorNIODec {

	private String src, dst;
	private Container container;

	public MirrorNIODec(boolean sync) {
		this.sync = sync;
	}

	private boolean sync = false;
	private final Utils utils = new Utils();
	private long sum = 0;

	/**
	 * Decrypts the base directory of a container into its source directory
	 * 
	 * @param cont
	 *            A container that has a source
	 * @param status
	 *            Receiver of status updates, may be null
	 * @return The elapsed time in milliseconds, or -1 if a path is missing or
	 *         the base directory does not exist.
	 * @throws Exception
	 *             If something went wrong
	 */
	public final long main(Container cont, StatusUpdate status) throws Exception {
		if (status != null) {
			this.status = status;
			this.dostatus = true;
		}

		this.container = cont;
		this.src = cont.getBaseString();
		this.dst = cont.getSourceString();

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

		// curNoof is the top-level entry count and the divisor for progress; when it is zero no
		// copy runs, and with sync on only the clearing of unmatched plain entries happens.
		curNoof = Utils.noOfFiles(s);
		if (curNoof > 0) {
			this.curSrc = s;
			// copyList and its closing sync read the plain folder for the root from this map.
			container.hm_encToclear.put(s, d);
			copyList(s);
		} else if (sync) {
			sync(s, d);
		}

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

				if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
					// A folder whose DIRFILE entry yields no plain path is skipped along with its
					// whole subtree.
					final File plain = DataFile.makePlain(new File(path.toFile(), DataFile.DIRFILE), container, this.utils);
					if (plain == null)
						continue;

					final Path goal = Paths.get(plain.getAbsolutePath());

					// A plain file sitting where the folder must go is deleted first.
					if (Files.exists(goal, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(goal, LinkOption.NOFOLLOW_LINKS))
						Utils.deltree(goal);

					// Both mappings are added before recursion and removed after it, because the
					// child's own sync looks up hm_encToclear for its path.
					container.hm_clearToenc.put(goal, path);
					container.hm_encToclear.put(path, goal);
					copyList(path);
					container.hm_encToclear.remove(path);
					container.hm_clearToenc.remove(goal);
				} else {
					if (path.toFile().getName().equalsIgnoreCase(DataFile.DIRFILE) || path.toFile().getName().equalsIgnoreCase(ContainerStore.CONTAINERFILE))
						continue;

					final DataFile df = DataFile.read2(container, path.toFile());

					try {
						if (df != null) {
							final File fplain = DataFile.makePlain(path.toFile(), container, true, this.utils);
							// A plain directory in the place of this file is removed so the file
							// can be written there.
							if (fplain.isDirectory() && fplain.exists())
								Utils.deltree(Paths.get(fplain.getAbsolutePath()));

							if (df.h.getModified() != FileTimestamp.lastModi(fplain.toPath()) || df.h.getSize() != Files.size(fplain.toPath()))
								DataFile.makePlain(path.toFile(), container, this.utils);
						} else {
							System.out.println("ERROR while decrypting " + path);
						}
					} catch (Exception e) {
						System.out.println("Vergleichsfehler: " + df.h.getNameString() + "\n");
					}
				}

				// Reference comparison limits progress to the root listing; the third of four
				// entries reports 3 * 100 / 4 = 75.
				if (thesrc == curSrc && dostatus && status.wantsProgress())
					status.receiveLatestProgress(countFiles * 100 / curNoof);
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}

		if (doneit)
			if (dostatus && status.wantsSummary())
				status.receiveLatestMessageSummary(thesrc + " > " + dst);

		// The encrypted folder holds one metadata entry more than a plain folder that matches it.
		if (sync)
			if (Utils.noOfFiles(thesrc) - 1 != Utils.noOfFiles(container.hm_encToclear.get(thesrc)))
				sync(thesrc, container.hm_encToclear.get(thesrc));
	}

	/** Sync two folders */
	private final void sync(final Path dirsrc, final Path dirdst) {
		// Walks the plain folder and deletes every entry for which DataFile.getRead returns null,
		// removing folders with their subtree.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirdst)) {
			for (Path path : directoryStream) {

				DataFile df = DataFile.getRead(path.toFile(), this.container);
				if (df == null) {
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
						Utils.deltree(path);
					else
						Files.delete(path);
					continue;
				}
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

}
