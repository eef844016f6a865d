/*
 * Blank lines are skipped. Each other line goes through api(), so the main looper is idled after
 * every request, and the request and its reply print as a '>' and '<' pair. Without -Drequests,
 * Paths.get receives null and the run fails before any request.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppActivityTest.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's native side. Launches AppActivity, then hands each line of the file
 * that -Drequests names to AppActivity.jniNativeApi on the main thread and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeApiRun {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		for (String request : Files.readAllLines(Paths.get(System.getProperty("requests")), StandardCharsets.UTF_8)) {
			if (request.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + request + "\n< " + api(request));
		}
	}
}
