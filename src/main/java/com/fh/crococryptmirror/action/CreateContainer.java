/*
 * Walks the user through creating a container. The user picks a source folder, enters a name, and
 * picks a parent folder; a new folder with that name is then made under the parent. A destination
 * equal to the source or inside it is refused. The container's settings file gets an encrypted
 * random value, the canonical source path, the key id and the autosync choice. It is then saved
 * and registered, and the user may start a first encryption through ManualSync.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.P;
import com.fh.crococryptmirror.utils.PolishString;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class CreateContainer {

	/**
	 * Each refusal shows its own message and returns without registering anything; a cancelled
	 * dialog simply returns.
	 */
	@SuppressWarnings("resource")
	public static void create(final JFrame frame) throws Exception {

		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		// A plain file chooser is tried first. If constructing it throws, one built on
		// SwingHacks_FileSystemView is used instead.
		JFileChooser c = null;
		try {
			c = new JFileChooser();
		} catch (Exception e) {
			c = new JFileChooser(new SwingHacks_FileSystemView());
		}
		c.setCurrentDirectory(Platforms.getUserfolder());
		c.setDialogTitle(T.CreateContainer_src.val());
		c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		c.setAcceptAllFileFilterUsed(false);
		if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			File src = c.getSelectedFile();
			if (!src.exists() || !src.isDirectory()) {
				JOptionPane.showMessageDialog(frame,
						T.CreateContainer_notexisting);
				return;
			}

			// get name
			String name = "";
			// Asks again while the answer is empty. Cancel yields null, which leaves the loop and
			// is turned into a return just below.
			while (name != null && name.length() == 0) {
				name = JOptionPane.showInputDialog(frame,
						T.CreateContainer_destname + ":", "CrococryptMirror",
						JOptionPane.QUESTION_MESSAGE);
			}
			if (name == null) {
				return;
			}
			name = PolishString.main(name.trim());
			// An answer made only of spaces, or one that PolishString.main turns into an empty
			// string, ends creation here instead of asking again.
			if (name.length() == 0) {
				return;
			}

			JFileChooser c2 = null;
			try {
				c2 = new JFileChooser();
			} catch (Exception e) {
				c2 = new JFileChooser(new SwingHacks_FileSystemView());
			}
			c2.setDialogTitle(T.CreateContainer_dest.val());
			c2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			c2.setAcceptAllFileFilterUsed(false);
			if (Resource.isPortable()) {
				c2.setCurrentDirectory(Resource.getPortableContainer());
			} else {
				c2.setCurrentDirectory(Platforms.getUserfolder());
			}
			if (c2.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			// The container is a new folder named after the answer inside the chosen folder. For
			// example, parent /backup with name docs gives /backup/docs.
			File dest = new File(c2.getSelectedFile(), name);

			// Blocks mirroring a folder into itself; the canonical path test below also catches a
			// container nested inside the source, which would be re-encrypted on every sync, and
			// compares whole folder names, so a sibling such as "src2" beside "src" is allowed.
			if (dest.equals(src)) {
				JOptionPane.showMessageDialog(frame,
						T.CreateContainer_identical);
				return;
			}

			if (dest.getCanonicalFile().toPath().startsWith(src.getCanonicalFile().toPath())) {
				JOptionPane.showMessageDialog(frame,
						T.CreateContainer_contains);
				return;
			}

			// mkdir returns false when the folder already exists, so an existing folder of that
			// name is refused rather than reused.
			if (!dest.mkdir() || !dest.exists() || !dest.isDirectory()) {
				JOptionPane.showMessageDialog(frame,
						T.CreateContainer_notwritable);
				return;
			}

			// ask whether to sync automatically
			int i = JOptionPane.showConfirmDialog(frame,
					T.CreateContainer_autosync, "CrococryptMirror",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Stored as 1 for Yes and as 0 for No or a closed dialog.
			int autosync = 0;
			if (i == JOptionPane.YES_OPTION) {
				autosync = 1;
			}

			Ini container = new Ini(ContainerStore.containerFile(dest));
			Crypto crypto = CryptoCentral.getCrypto();
			// Stores, through setB64, the ecbEnc result of 16 bytes from Crypto.randIv.
			container.setB64(P.s, crypto.ecbEnc(Crypto.randIv(16)));
			container.set(P.src, src.getCanonicalPath());
			container.set(P.keyid, CryptoCentral.KEYID);
			container.set(P.autosync, autosync);
			container.save();
			// deinit comes only after the crypto object's single use above.
			crypto.deinit();
			crypto = null;
			ContainerStore.registerNew(container);

			Launcher.updateContainerUI();
			JOptionPane.showMessageDialog(frame, T.CreateContainer_success);

			i = JOptionPane.showConfirmDialog(frame,
					T.CreateContainer_initenc, "CrococryptMirror",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (i != JOptionPane.YES_OPTION) {
				return;
			}

			// Looks the container up again by its folder and starts its first encryption in the
			// background. Declining leaves it registered but not yet encrypted.
			ManualSync.enc(frame, ContainerStore.getContainerFromBase(dest));

		}

	}

}
