package com.fh.crococryptmirror.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * File times in milliseconds, the same as File.lastModified().
 */
public class FileTimestamp {

	public static class FileTimestamp_Info {
		public long creation, modification;
	}

	public static final FileTimestamp_Info getTimes(String path) throws IOException {
		BasicFileAttributes attr = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
		FileTimestamp_Info ret = new FileTimestamp_Info();
		ret.creation = attr.creationTime().toMillis();
		ret.modification = attr.lastModifiedTime().toMillis();
		return ret;
	}

	/**
	 * Where the file system keeps no creation time, only the modification time is set.
	 */
	public static final void resetTimes(String path, long created, long modified) throws IOException {
		// The arguments are modified, access and created time; the null access time leaves it
		// unchanged.
		Files.getFileAttributeView(Paths.get(path), BasicFileAttributeView.class)
				.setTimes(FileTime.fromMillis(modified), null, FileTime.fromMillis(created));
	}

	/** 0 for a missing file. */
	public static final long lastModi(Path p) {
		return p.toFile().lastModified();
	}
}
