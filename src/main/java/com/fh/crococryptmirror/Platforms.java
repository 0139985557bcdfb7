/*
 * Answers two platform questions from JVM properties: the user's home folder, and whether the
 * system reports Windows XP.
 */
package com.fh.crococryptmirror;

import java.io.File;

public class Platforms {

	public static final File getUserfolder() {
		return new File(System.getProperty("user.home"));
	}

	public static final boolean isXP() {
		return "Windows XP".equalsIgnoreCase(System.getProperty("os.name"));
	}
}
