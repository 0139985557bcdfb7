/*
 * Prints every message level to standard output, but only while the public static DEBUG flag,
 * shared globally, is true.
 */
package com.fh.webdav;

public class LOG{
	public static boolean DEBUG=false;
	
	public static final void trace(String s) {
		if(!DEBUG)return;
		System.out.println(s);
	}
	
	public static final void error(String s) {
		if(!DEBUG)return;
		System.out.println(s);
	}

	public static final void warn(String s) {
		if(!DEBUG)return;
		System.out.println(s);
	}
	
	public static final boolean isTraceEnabled() {
		return DEBUG;
	}
}
