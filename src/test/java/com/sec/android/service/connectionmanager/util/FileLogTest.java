/*
 * Checks that MLogger's file log recovers after a write failure. The test points the static log
 * file at a folder, so flushing a full buffer fails. It logs through DLog until the failed flush
 * is over, then deletes the folder and logs on until the file has data. The test's own teardown
 * restores the static path it changed.
 */
package com.sec.android.service.connectionmanager.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The path is static and shared by the whole run, so it is saved here and restored in
	 * tearDown.
	 */
	private final File mSavedLogFile = ReflectionHelpers.getStaticField(MLogger.class, "logfile");

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(MLogger.class, "logfile", mSavedLogFile);
	}

	/** Logs until the condition holds; each line is about 100 bytes, and a buffer holds 500 KB. */
	private static void logUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 10 s, so a log that never recovers fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		for (int line = 0; !condition.getAsBoolean(); line++) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			DLog.d_service("FileLogTest", "line " + line + " of the file log, long enough to fill a buffer soon");
			// Sleeps 5 ms after every 1000 lines, so the writer can run between bursts.
			if (line % 1000 == 999) {
				Thread.sleep(5);
			}
		}
	}

	@Test
	public void linesReachTheFileOnceItCanBeWrittenAgain() throws Exception {
		File log = new File(folder.getRoot(), "dumpState-CM.log");
		// A folder in the file's path cannot be opened as a file, so every write attempt fails.
		assertTrue(log.mkdir());
		ReflectionHelpers.setStaticField(MLogger.class, "logfile", log);
		final int[] lines = {0};

		// a folder in the file's place: the flush of a full buffer fails
		logUntil(() -> lines[0]++ > 8000 && !MLogger.mTimer);
		// Removing the folder lets the next flush create the file.
		assertTrue(log.delete());

		// The log recovers only if lines written after the failure reach the new file.
		logUntil(() -> log.length() > 0);
	}
}
