/*
 * Writes a container's settings back to its file through ContainerStore, either from the object
 * itself or by looking it up by base path. A path with no registered container does nothing.
 */
package com.fh.crococryptmirror.action;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;

public class UpdateContainer {

	public static void update(String basepath) {
		Container c = ContainerStore.getContainerFromBase(basepath);
		if (c != null) {
			ContainerStore.saveContainer2File(c);
		}
	}

	public static void update(Container c) {
		ContainerStore.saveContainer2File(c);
	}

}
