/*
 * Deletes a container after a Yes/No confirmation that names its folder and that folder's parent.
 * The whole base folder tree is removed from disk, the container is dropped from the store, and
 * the container view is refreshed. Any answer but Yes leaves everything untouched.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Utils;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DeleteContainer {
	
	public static void delete(final JFrame frame, final Container c) {
		
		int answer = JOptionPane
				.showConfirmDialog(
						frame,
						(T.DeleteContainer_really.msg(c.getBaseFile()
								.getName(), c.getBaseFile().getParent())),
						"CrococryptMirror", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		
		Utils.deltree(c.getBaseFile().toPath());
		ContainerStore.remove(c);

		Launcher.updateContainerUI();
		
	}

}
