/*
 * Asks for passwords in a modal Swing dialog. ask builds one password field per label, warns in
 * red when Caps Lock is on, and returns the typed arrays in label order, or null when cancelled.
 * main uses it for the login prompt and shows the wrong-password message first whenever the
 * previous prompt was answered.
 */
package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.ui.T;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PWTrigger {

	/**
	 * Set once a prompt was answered; the program asks again only after refusing that answer.
	 */
	private static boolean answered = false;

	public static void main(StringResult res) {
		if (answered)
			JOptionPane.showMessageDialog(null, T.CryptoCentral_wrongpw);
		char[][] pw = ask("CrococryptMirror", T.PWTrigger_pw.val());
		// Cancelling resets the flag, so the prompt after a cancel shows no wrong-password
		// message.
		answered = pw != null;
		res.receive(pw == null ? null : pw[0]);
	}

	/**
	 * Shows one password field for each label; null when cancelled or closed.
	 */
	static char[][] ask(String title, String... labels) {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		final JPasswordField[] fields = new JPasswordField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			panel.add(new JLabel(labels[i]));
			fields[i] = new JPasswordField(25);
			panel.add(fields[i]);
		}
		try {
			// Some platforms cannot report the Caps Lock state and throw, which just leaves the
			// warning out.
			if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
				JLabel caps = new JLabel(T.PWTriggerCreate_caps.val());
				caps.setForeground(Color.RED);
				panel.add(caps);
			}
		} catch (UnsupportedOperationException e) {
		}
		JOptionPane op = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = op.createDialog(null, title);
		// Puts the caret in the first field whenever the dialog gains focus, so labels must hold
		// at least one entry.
		dialog.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				fields[0].requestFocusInWindow();
			}
		});
		// Blocks here until the dialog closes.
		dialog.setVisible(true);
		dialog.dispose();
		// Only the OK button yields OK_OPTION; closing the window or pressing Cancel returns null.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(op.getValue()))
			return null;
		char[][] ret = new char[labels.length][];
		for (int i = 0; i < labels.length; i++)
			ret[i] = fields[i].getPassword();
		return ret;
	}
}
