/*
 * Replays a calls file through one Host: the path comes from the calls system property, the file
 * is read as UTF-8, and each line is echoed with a "> " prefix before Host.run executes it and
 * prints Android's side.
 */
package com.quasanor.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls file named by -Dcalls through the plug-ins, as the engine and Android would,
 * printing each line, then each callback that reaches the page and what Android shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			System.out.println("> " + line);
			host.run(line);
		}
	}
}
