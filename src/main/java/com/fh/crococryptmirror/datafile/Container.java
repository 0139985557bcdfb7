/*
 * Binds a source directory to the container directory that holds its encrypted mirror, along with
 * the key id, the encrypted salt and the salt that the given Crypto decrypts from it. make builds
 * instances and returns null on any rejection. makeSubpath and isSource test and translate paths
 * against the canonical source path. deinit releases the Crypto and the salts and empties both
 * path maps.
 */
package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.Crypto;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

public class Container {
	
	private File f_container;
	private String s_container;
	
	private File f_source;
	private String s_source;
	private String s_source_sub;
	
	private long attr_keyid;
	
	private Crypto crypt;
	private boolean autosync = false;
	private boolean readonly = false;
	
	private Container(String base, String source, long keyid, byte[] encsalt, boolean autosync, Crypto crypt) {
		this.f_container = new File(base);
		this.f_source = new File(source);
		this.attr_keyid = keyid;
		this.encsalt = encsalt;
		this.salt = crypt.ecbDec(encsalt);
		
		this.crypt = crypt;
		this.autosync = autosync;
		// Accepts only a base that is a directory and a source that is a directory or does not
		// exist.
		if(! (this.f_container.isDirectory() && (! this.f_source.exists() || this.f_source.isDirectory() ))) throw new IllegalArgumentException("no dirs specified!");
		if(! this.f_source.exists()) this.readonly = true;
		
		try {
			this.s_container = f_container.getCanonicalPath();
			this.s_source = f_source.getCanonicalPath();
			s_source_sub = s_source;
			// s_source_sub ends in exactly one separator, so it can serve as the prefix that
			// isSource uses for paths below the source.
			if(! s_source_sub.endsWith(File.separator)) s_source_sub = new StringBuilder().append(s_source_sub).append(File.separator).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both paths are canonical here, so two spellings of the same directory are still
		// rejected.
		if(this.s_container.equals(this.s_source)) throw new IllegalArgumentException("base and source cannot be equal!");
	}
	
	/**
	 * Rejections print their message to standard error, and the caller gets null instead of an
	 * exception.
	 */
	public static final Container make(String base, String source, long keyid, byte[] encsalt, boolean autosync, Crypto crypt) {
		try {
			return new Container(base, source, keyid, encsalt, autosync, crypt);
		}catch(Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}
	
	public String toString() {
		return new StringBuilder()
				.append("FROM ")
				.append(s_source)
				.append(" TO ")
				.append(s_container)
				.toString();
	}

	/**
	 * makeSubpath consults hm_clearToenc for parents that are already mapped, and deinit empties
	 * both maps.
	 */
	public HashMap<Path, Path> hm_clearToenc = new HashMap<>();
	public HashMap<Path, Path> hm_encToclear = new HashMap<>();
		
	private byte[] salt;
	private byte[] encsalt;
	
	public byte[] salt() {
		return this.salt;
	}
		
	public Crypto crypt() {
		return this.crypt;
	}
	
	public long keyid() {
		return this.attr_keyid;
	}
	
	public File getBaseFile() {
		return this.f_container;
	}
	
	public String getBaseString() {
		return this.s_container;
	}
	
	public File getSourceFile() {
		return this.f_source;
	}
	
	public String getSourceString() {
		return this.s_source;
	}

	public boolean isAutosync() {
		return this.autosync;
	}

	public void setAutosync(boolean sync) {
		this.autosync = sync;
	}
	
	public byte[] getEncsalt() {
		return this.encsalt;
	}
	
	private boolean sema = false;
	public boolean sema() {
		return sema;
	}
	// takes the busy flag; returns false if it was already taken
	public boolean semaSet() {
		if(sema) return false;
		sema = true;
		return true;
	}
	public void semaClear() {
		sema = false;
	}
	
	public boolean isReadonly() {
		return this.readonly;
	}
	
	/**
	 * The path of the parent below the source is appended to the container path, with newname
	 * inside it, so parent "/src/a" with source "/src" lands under the container's "a". Returns
	 * null when the parent is outside the source or on any exception.
	 */
	public File makeSubpath(File org, String newname) {
		try {
			String tmp = org.getParentFile().getCanonicalPath();
			if(! isSource(tmp)) return null;
			
			tmp = tmp.substring(s_source.length(), tmp.length());
			
			if(hm_clearToenc.containsKey(org.getParentFile().toPath())) {
				return new File(hm_clearToenc.get(org.getParentFile().toPath()).toFile(), newname);
			}
			
			return new File (new StringBuilder()
					.append(s_container)
					.append(File.separator)
					.append(tmp)
					.toString(),
					newname);
			
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Drops basepath and the separator after it, so "/data/a/b" against "/data" gives "a/b".
	 */
	public static final String getSubpath(String fullpath, String basepath) {
		if(!fullpath.startsWith(basepath)) return null;
		if(fullpath.length() < basepath.length()) return null;
		
		return fullpath.substring(basepath.length() + 1, fullpath.length());
	}
	
	public boolean isSource(File org) {
		if(org == null) return false;
		return isSource(org.getAbsolutePath());
	}
	public boolean isSource(String s) {
		if(s == null) return false;
		// The source itself, or a path below it; a sibling such as "/data2" is not under "/data".
		if(s.equals(s_source) || s.startsWith(s_source_sub)) return true;
		return false;
	}
	
	/**
	 * False for direct children of the source and on any exception, so only directories at least
	 * two levels down qualify.
	 */
	public boolean isSubdir(File org) {
		try {
			if(!org.isDirectory()) return false;
			String tmp = org.getParentFile().getAbsolutePath();
			if(!isSource(tmp)) return false;
			if(tmp.equals(s_source)) return false;
			return true;
		}catch(Exception e) {}
		return false;
	}
	
	/**
	 * Both salt arrays go to Crypto.kill after the Crypto itself is released.
	 */
	public void deinit() {
		crypt.deinit();
		Crypto.kill(encsalt, salt);
		hm_clearToenc.clear();
		hm_encToclear.clear();
	}
	
	protected void finalize() throws Throwable {
		this.deinit();
		super.finalize();
	}
	
}
