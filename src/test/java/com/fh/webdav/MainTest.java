/*
 * Tests Main, which serves a mirrored container's plain view over HTTP on localhost. GET returns
 * decrypted file bytes, and the root listing gives one name per line. A second start for the same
 * container returns the running server's port, and DELETE is refused with 403. The server is
 * stopped in finally so it does not outlive the test.
 */
package com.fh.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.Fixture;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only builds the request; it is sent when the response code or body is first read.
	 */
	private static HttpURLConnection http(int port, String method, String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		con.setRequestMethod(method);
		return con;
	}

	@Test
	public void sharesThePlainViewReadOnly() throws Exception {
		File src = tmp.newFolder("src");
		Fixture.write(new File(src, "a/b.txt"), "plain b");
		Fixture.write(new File(src, "c.txt"), "plain c");
		Container c = Fixture.create(src, new File(tmp.getRoot(), "cont"), false);
		new MirrorNIOEnc(true).main(c, null);
		int port = new Main().start(c);
		try {
			assertEquals("plain b", new String(http(port, "GET", "/a/b.txt").getInputStream().readAllBytes(), "UTF-8"));
			String listing = new String(http(port, "GET", "/").getInputStream().readAllBytes(), "UTF-8");
			// Splitting on newlines and checking containsAll lets the listing hold other lines
			// too, and in any order.
			assertTrue(listing, Arrays.asList(listing.split("\n")).containsAll(Arrays.asList("a", "c.txt")));
			// Starting again for the same container gives back the port already in use instead of
			// a new server.
			assertEquals(port, new Main().start(c));
			assertEquals(403, http(port, "DELETE", "/c.txt").getResponseCode());
		} finally {
			Main.stop();
		}
	}
}
