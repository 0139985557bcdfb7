/*
 * Adds an existing container folder chosen by the user to the store and returns it, or returns
 * null whenever the import stops. The folder is refused if a registered container already has that
 * canonical path, or if ContainerStore.load gives null. A key id that differs from the key file's,
 * or any entry whose header isn't supported, makes the user confirm before going on. The container
 * is registered only after every entry has been checked.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.CryptHeader;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ImportContainer {

	public static Container imp(final JFrame frame) {

		JFileChooser ch = null;
		try {
			ch = new JFileChooser();
		} catch (Exception e) {
			ch = new JFileChooser(new SwingHacks_FileSystemView());
		}
		ch.setDialogTitle(T.ImportContainer_choose.val());
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		ch.setAcceptAllFileFilterUsed(false);
		ch.setCurrentDirectory(Platforms.getUserfolder());
		if (ch.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		final File src = ch.getSelectedFile();
		if (!src.exists() || !src.isDirectory()) {
			JOptionPane.showMessageDialog(frame,
					T.ImportContainer_notexisting);
			return null;
		}

		try {
			// Canonical form lets the duplicate check match a folder reached through a different
			// path spelling.
			String src_path = src.getCanonicalPath();

			for (Container c : ContainerStore.getAll()) {
				if (c.getBaseString().equals(src_path)) {
					JOptionPane.showMessageDialog(frame,
							T.ImportContainer_already);
					return null;
				}
			}

			Container tmp = ContainerStore.load(src_path);
			if (tmp == null) {
				JOptionPane.showMessageDialog(frame,
						T.ImportContainer_notexistingornosrc);
				return null;
			}

			// A mismatch only warns: the user may still import a container made with another key
			// id.
			if (Resource.getKeyfile().getLong(P.keyid) != tmp.keyid()) {
				int ii = JOptionPane.showConfirmDialog(frame,
						T.ImportContainer_keyidwrong, "CrococryptMirror",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (ii != JOptionPane.YES_OPTION)
					return null;
			}

			Path container_path = tmp.getBaseFile().toPath();

			try (DirectoryStream<Path> stream = Files
					.newDirectoryStream(container_path)) {
				for (Path path : stream) {
					// The container's settings file is skipped; every other entry must yield a
					// header.
					if (path.endsWith(ContainerStore.CONTAINERFILE)) {
						continue;
					}
					CryptHeader header = null;
					// A folder entry's header is read from the DataFile.DIRFILE inside it. Links
					// are not followed, so a link to a folder is read as a file.
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						header = DataFile.readHeader(path.resolve(DataFile.DIRFILE).toFile());
					} else {
						header = DataFile.readHeader(path.toFile());
					}

					if (!header.isSupported()) {
						// The question is asked once per unsupported entry, so three such entries
						// mean up to three prompts. One No ends the import.
						int i = JOptionPane.showConfirmDialog(frame,
								T.ImportContainer_appversionwrong,
								"CrococryptMirror", JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
						if (i != JOptionPane.YES_OPTION)
							return null;
					}
				}
			} catch (IOException ex) {
				// An IOException from listing the folder or reading a header reports an unknown
				// error and imports nothing.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(frame,
						T.ImportContainer_unknown);
				return null;
			}

			ContainerStore.registerExisting(tmp);
			JOptionPane.showMessageDialog(frame, T.ImportContainer_success);
			return tmp;

		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame,
					T.ImportContainer_unknown);
			e.printStackTrace();
		}
		return null;
	}
	
}
