package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.ui.T;

import javax.swing.JOptionPane;

public class PWTriggerChange {

	/**
	 * Asks the old password and the new one twice; calls back with the new one only when the old
	 * one is right.
	 */
	public static void main(StringResult res) {
		while (true) {
			char[][] pw = PWTrigger.ask(T.PWTriggerChange_title.val(), T.PWTriggerChange_oldpw.val(),
					T.PWTriggerChange_newpw.val(), T.PWTriggerCreate_retype.val());
			if (pw == null) {
				res.receive(null);
				return;
			}
			// loadpw logs in with the old password, so its data keys are loaded for rewrapping
			// under the new one.
			if (!CryptoCentral.loadpw(pw[0])) {
				JOptionPane.showMessageDialog(Launcher.frame(), T.CryptoCentral_wrongpw);
				return;
			}
			T refused = CryptoCentral.refusenew(pw[1], pw[2]);
			if (refused != null) {
				JOptionPane.showMessageDialog(Launcher.frame(), refused);
				// A refused new password asks for all three again.
				continue;
			}
			res.receive(pw[1]);
			return;
		}
	}
}
