/*
 * Serves the container registered for a folder as a WebDAV store. The constructor looks the
 * container up once; each path goes through DataFile.find, where any failure counts as not found.
 * Lengths, times and folder flags come from the found data file's header, and contents from its
 * decrypted stream. A folder listing walks the folder on disk that holds the folder's own record
 * and names each entry by its decoded header. Transactions carry only the principal, and commit
 * and rollback do nothing.
 */
package com.fh.webdav;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;

import java.io.File;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.AccessDeniedException;

/**
 * The plain view of the registered container in the servlet's root folder: the names, sizes, times
 * and decrypted contents from its data files. Read-only: every call that writes is refused.
 */
public class PlainViewStore implements IWebdavStore {
	private final Container c;

	public PlainViewStore(File root) {
		c = ContainerStore.getContainerFromBase(root);
		LOG.trace("PlainViewStore for " + c);
	}

	private static boolean isRoot(String uri) {
		// Null, empty or slashes only, such as "/" or "//", all mean the container root.
		return uri == null || uri.replace("/", "").length() == 0;
	}

	/** The data file for a path, null when there is none. */
	private DataFile find(String uri) {
		try {
			// Any exception becomes null, so every caller answers as for a missing path.
			return DataFile.find(uri, c);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returned rather than thrown, so each refusing method can throw it in one line.
	 */
	private static AccessDeniedException refused(String what, String uri) {
		LOG.warn("refused: " + what + " " + uri);
		return new AccessDeniedException(uri);
	}

	@Override
	public ITransaction begin(final Principal principal) {
		return new ITransaction() {
			@Override
			public Principal getPrincipal() {
				return principal;
			}
		};
	}

	@Override
	public void checkAuthentication(ITransaction transaction) {
	}

	@Override
	public void commit(ITransaction transaction) {
	}

	@Override
	public void rollback(ITransaction transaction) {
	}

	@Override
	public void createFolder(ITransaction transaction, String uri) {
		throw refused("create folder", uri);
	}

	@Override
	public void createResource(ITransaction transaction, String uri) {
		throw refused("create", uri);
	}

	@Override
	public long setResourceContent(ITransaction transaction, String uri, InputStream content, String contentType,
			String characterEncoding) {
		throw refused("write", uri);
	}

	@Override
	public void removeObject(ITransaction transaction, String uri) {
		throw refused("remove", uri);
	}

	@Override
	public InputStream getResourceContent(ITransaction transaction, String uri) {
		LOG.trace("content " + uri);
		DataFile df = find(uri);
		return df == null ? null : df.plain(c);
	}

	@Override
	public long getResourceLength(ITransaction transaction, String uri) {
		DataFile df = find(uri);
		// -1 for an unknown path; the size is the plain size kept in the header, not the length of
		// the file on disk.
		return df == null ? -1 : df.h.getSize();
	}

	@Override
	public String[] getChildrenNames(ITransaction transaction, String uri) {
		LOG.trace("children " + uri);
		File dir = c.getBaseFile();
		if (!isRoot(uri)) {
			DataFile df = find(uri);
			// A missing path or a file gives null, not an empty list.
			if (df == null || !df.h.isDir())
				return null;
			// A folder's own record lies inside the folder on disk that holds its children, so its
			// parent is the folder to list.
			dir = df.f.getParentFile();
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			// The container file and this folder's own record are not children.
			if (f.getName().equals(ContainerStore.CONTAINERFILE) || f.getName().equals(DataFile.DIRFILE))
				continue;
			// A sub-folder is named by the record inside it; entries that read2 cannot decode give
			// null and are left out.
			DataFile df = DataFile.read2(c, f.isDirectory() ? new File(f, DataFile.DIRFILE) : f);
			if (df != null)
				names.add(df.h.getNameString());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public StoredObject getStoredObject(ITransaction transaction, String uri) {
		StoredObject so = new StoredObject();
		if (isRoot(uri)) {
			so.setFolder(true);
			so.setLastModified(new Date(c.getBaseFile().lastModified()));
			// The base folder offers only a modification time, so it stands in as the creation
			// date too.
			so.setCreationDate(so.getLastModified());
			return so;
		}
		DataFile df = find(uri);
		if (df == null)
			return null;
		so.setFolder(df.h.isDir());
		// Times come from the header, so they are the plain file's times, not the data file's.
		so.setLastModified(new Date(df.h.getModified()));
		so.setCreationDate(new Date(df.h.getCreated()));
		so.setResourceLength(df.h.getSize());
		return so;
	}
}
