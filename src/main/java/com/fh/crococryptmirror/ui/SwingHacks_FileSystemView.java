package com.fh.crococryptmirror.ui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * Plain file system view for the file choosers when the platform's own cannot be made.
 */
public class SwingHacks_FileSystemView extends FileSystemView {

	/**
	 * Tries NewFolder, then NewFolder2, NewFolder3 and so on until a name is free. Throws if mkdir
	 * fails.
	 */
	@Override
	public File createNewFolder(File containingDir) throws IOException {
		File f = new File(containingDir, "NewFolder");
		for (int i = 2; f.exists(); i++)
			f = new File(containingDir, "NewFolder" + i);
		if (!f.mkdir())
			throw new IOException("cannot create " + f);
		return f;
	}
}
