/*
 * Starts a background encryption of one container. It returns silently when the source folder is
 * gone and shows a message when the container's lock is already held. The worker takes the lock,
 * runs the encryptor, shows the result divided by 1000 in a tray notice, and releases the lock.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.U;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ManualSync {

	final public static void enc(final JFrame frame, final Container c) {

		if (!c.getSourceFile().exists()) {
			return;
		}

		if (c.sema()) {
			JOptionPane.showMessageDialog(frame,
					T.ManualSync_running);
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Another sync may take the lock between the check above and this call; if so, the
				// thread ends without a message.
				if (!c.semaSet()) {
					return;
				}

				try {
					MirrorNIOEnc w = new MirrorNIOEnc(true);
					long l = w.main(c, null);

					Launcher.notifytray(T.ManualSync_finish.msg(c.getSourceString(), l/1000));

					System.gc();
				} catch (Exception e) {
					U.p(e);
				}

				c.semaClear();

			}
		}).start();
	}

}
