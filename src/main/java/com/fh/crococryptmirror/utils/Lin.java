/*
 * Keeps a UTF-8 text file as a list of lines: load reads it and drops lines that trim to empty,
 * add and remove change only the list, and save writes every line back.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A file of lines; empty lines are skipped.
 */
public class Lin {
	private final File f;
	private final ArrayList<String> lines = new ArrayList<String>();

	public Lin(File f) {
		this.f = f;
	}

	public void load() {
		lines.clear();
		if (!f.isFile())
			return;
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				// Kept lines are stored untrimmed.
				if (line.trim().length() > 0)
					lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save() {
		try {
			// Write errors are printed, not thrown.
			Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void add(String line) {
		lines.add(line);
	}

	public void remove(String line) {
		// Removes only the first equal line.
		lines.remove(line);
	}

	public String get(int i) {
		return lines.get(i);
	}

	public int length() {
		return lines.size();
	}
}
