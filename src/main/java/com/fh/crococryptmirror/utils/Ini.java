/*
 * Wraps a Properties file read and written as UTF-8, addressed by the names of P constants. load
 * replaces all values with the file's, set changes only memory, and save writes the whole set
 * back. Numbers and Base64 byte arrays are stored as text.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * A key=value file keyed by P.
 */
public class Ini {
	private final File f;
	private final Properties props = new Properties();

	public Ini(File f) {
		this.f = f;
	}

	public boolean exists() {
		return f.exists();
	}

	public String getPath() {
		return f.getAbsolutePath();
	}

	/** The folder holding the file. */
	public String getDirectoryPath() {
		File dir = f.getAbsoluteFile().getParentFile();
		try {
			// The canonical form resolves links and dot segments; on failure the absolute path is
			// used.
			return dir.getCanonicalPath();
		} catch (Exception e) {
			return dir.getAbsolutePath();
		}
	}

	/** A missing file leaves no values. */
	public void load() {
		// Clearing first keeps keys from an earlier load out when the file has changed or is gone.
		props.clear();
		if (!f.isFile())
			return;
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			props.load(r);
		} catch (Exception e) {
			// Read errors are printed, not thrown.
			e.printStackTrace();
		}
	}

	public void save() {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			props.store(w, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String get(P key) {
		return props.getProperty(key.name());
	}

	public void set(P key, Object value) {
		props.setProperty(key.name(), String.valueOf(value));
	}

	/** 0 when absent. */
	public int getInt(P key) {
		try {
			// An absent key gives parseInt a null, which throws, so absent and malformed values
			// both give 0.
			return Integer.parseInt(get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 when absent. */
	public long getLong(P key) {
		try {
			return Long.parseLong(get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	public byte[] getB64(P key) {
		String tmp = get(key);
		// An absent key gives null, not an empty array.
		return tmp == null ? null : Base64.decodeBase64(tmp);
	}

	public void setB64(P key, byte[] value) {
		set(key, Base64.encodeBase64String(value));
	}
}
