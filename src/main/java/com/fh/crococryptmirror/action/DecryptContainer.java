/*
 * Decrypts a registered container into a folder the user picks, on a background thread, and
 * creates that folder if it is missing. A temporary Container is built with the chosen folder as
 * source, plus the original's base path, key id, a copy of its salt, its autosync flag and a fresh
 * crypto object. The decryptor runs on that copy. The value it returns, divided by 1000, appears
 * in a tray notice.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIODec;
import com.fh.crococryptmirror.ui.SwingHacks_FileSystemView;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.U;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DecryptContainer {

	/**
	 * Marks containers with a decryption in progress; repeat requests return silently. The worker
	 * thread removes its mark, so the map is a concurrent one.
	 */
	private static Map<Container, Integer> sema = new ConcurrentHashMap<Container, Integer>();

	final public static void decrypt(final JFrame frame, final Container c) {

		if (sema.containsKey(c)) {
			return;
		}

		JFileChooser ch = null;
		try {
			ch = new JFileChooser();
		} catch (Exception e) {
			ch = new JFileChooser(new SwingHacks_FileSystemView());
		}
		ch.setDialogTitle(T.DecryptContainer_choose.val());
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		ch.setAcceptAllFileFilterUsed(false);
		ch.setCurrentDirectory(Platforms.getUserfolder());
		if (ch.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		final File src = ch.getSelectedFile();
		// An existing file is refused. A path that doesn't exist yet is accepted and created with
		// mkdirs below.
		if (src.exists() && !src.isDirectory()) {
			JOptionPane.showMessageDialog(frame,
					T.CreateContainer_notexisting);
			return;
		}

		if (!src.exists()) {
			src.mkdirs();
		}

		// The salt array is cloned, so the temporary container doesn't share the original's array.
		final Container ctmp = Container.make(c.getBaseString(),
				src.getAbsolutePath(), c.keyid(), c.getEncsalt().clone(),
				c.isAutosync(), CryptoCentral.getCrypto());

		// The mark is set only after every dialog has been answered, so a cancelled choice never
		// leaves a container blocked.
		sema.put(c, 1);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					MirrorNIODec d = new MirrorNIODec(false);
					long l = d.main(ctmp, null);

					Launcher.notifytray(T.DecryptContainer_finished.msg(
							ctmp.getSourceString(), l/1000));

					ctmp.deinit();

					System.gc();
				} catch (Exception e) {
					U.p(e);
				}

				// Removed outside the try, so a failed decryption still allows another attempt.
				sema.remove(c);

			}
		}).start();

	}
}
