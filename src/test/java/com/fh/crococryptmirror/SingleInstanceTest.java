/*
 * Checks that SingleInstance.check takes over a lock file naming a port where nothing listens,
 * writes its own port, and answers a probe on it.
 */
package com.fh.crococryptmirror;

import static org.junit.Assert.assertEquals;

import com.fh.crococryptmirror.utils.StringFileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SingleInstanceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void staleLockIsTakenOver() throws Exception {
		int dead;
		// The server socket closes at once, so the port it got is free and unanswered.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			dead = s.getLocalPort();
		}
		File lock = Fixture.write(new File(tmp.getRoot(), ".lock"), String.valueOf(dead));
		SingleInstance.check(lock);
		int port = Integer.parseInt(StringFileUtils.readFile(lock));
		try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The listener at the newly written port must send exactly this text.
			assertEquals("191908", StringFileUtils.read(probe.getInputStream()));
		}
		SingleInstance.CLOSE();
	}
}
