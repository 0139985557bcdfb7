package com.fh.crococryptmirror.crypto;

/**
 * Callback for a password dialog; null means cancelled or failed.
 */
public interface StringResult {
	/**
	 * The dialogs pass the array from the password field itself.
	 */
	public void receive(char[] ret);
}
