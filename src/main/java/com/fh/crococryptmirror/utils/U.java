/*
 * Prints a line or an exception's stack trace to the console.
 */
package com.fh.crococryptmirror.utils;

/**
 * Console output.
 */
public class U {
	public static final void p(String s) {
		System.out.println(s);
	}

	public static final void p(Exception e) {
		e.printStackTrace();
	}
}
