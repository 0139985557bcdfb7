/*
 * Runs one background pass that encrypts each registered container whose source and base folders
 * both exist, one container at a time. A static flag keeps a second pass from starting while one
 * runs; a repeat request only refreshes the container view and shows a message. Each container's
 * own lock is taken before its encryption and released after it. Progress text goes into the
 * shared UI state map under "syncprogress".
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;
import com.fh.crococryptmirror.utils.U;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class BatchSync {

	/**
	 * True from the moment a pass is accepted until the worker's finally block resets it; only enc
	 * reads or writes it.
	 */
	private static boolean sema = false;

	final public static void enc() {
		if (sema) {
			Launcher.updateContainerUI();
			JOptionPane.showMessageDialog(Launcher.frame(),
					T.BatchSync_running);
			return;
		}
		sema = true;

		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					UIMaker.currentState.put("syncprogress",
							T.BatchSync_started.val());
					Launcher.updateContainerUI();

					// The loop runs over a copy of the store's list, so containers added or
					// removed during the pass don't change the loop or its count.
					ArrayList<Container> cons = (ArrayList<Container>) ContainerStore
							.getAll().clone();
					final int max = cons.size();
					for (int i = 0; i < max; i++) {

						// Shows how many containers came before this one. For example, "0/3" is
						// shown for the first of three, so the text never shows max inside the
						// loop.
						UIMaker.currentState.put("syncprogress", i + "/" + max
								+ " " + T.BatchSync_progress);

						Container c = cons.get(i);

						if (!(c.getSourceFile().exists() && c.getBaseFile()
								.exists())) {
							System.err.println(c.getBaseString()
									+ " does not exist");
							continue;
						}

						// Polls every two seconds until this container's lock is won, for example
						// while a manual sync holds it. An interrupt ends the whole pass, and the
						// finally block still resets the flag.
						while (!c.semaSet()) {
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}

						// Checked again because the folders may have vanished while waiting for
						// the lock, which is then given back.
						if (!(c.getSourceFile().exists() && c.getBaseFile()
								.exists())) {
							System.err.println(c.getBaseString()
									+ " does not exist");
							c.semaClear();
							continue;
						}

						try {
							MirrorNIOEnc w = new MirrorNIOEnc(true);
							w.main(c, null);
							System.gc();
						} catch (Exception e) {
							U.p(e);
						}

						// Released outside the try, so a failed encryption still frees the
						// container for other syncs.
						c.semaClear();

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success, an interrupt or an error. It re-enables batch syncs and
					// clears the progress text before the final message.
					sema = false;
					UIMaker.currentState.put("syncprogress", "");
					Launcher.updateContainerUI();
					JOptionPane.showMessageDialog(Launcher.frame(),
							T.BatchSync_finish);
				}
			}
		}).start();

	}

}
