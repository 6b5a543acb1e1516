/*
 * Calls CrashApplication.onCreate directly on the shared Robolectric application and checks what
 * it does to files and preferences. A log file in the files folder is taken while other files
 * stay. A stored version code other than 1 clears the image cache and is set back to 1. An
 * exception on a plain thread leaves a report that LogFilter matches.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.neusoft.app.bandao.commons.CrashApplication;
import com.neusoft.app.bandao.commons.exception.LogFilter;
import com.neusoft.app.bandao.utils.LocalCacheUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1, the crash part: CrashApplication sends earlier reports, wipes the cache on a new version code, and logs crashes. */
public class CrashTest extends AppTest {

	/**
	 * The one application instance RuntimeEnvironment holds, cast because the tests call its
	 * onCreate again and again.
	 */
	private final CrashApplication app = (CrashApplication) RuntimeEnvironment.getApplication();

	@Test
	public void sendsEarlierReportsAndDeletesThem() throws IOException {
		File report = new File(app.getFilesDir(), "crash-1.log");
		File other = new File(app.getFilesDir(), "notes.txt");
		FileUtils.writeStringToFile(report, "java.lang.IllegalStateException: earlier", "UTF-8");
		FileUtils.writeStringToFile(other, "not a report", "UTF-8");
		app.onCreate();
		// The report goes away off the test thread, so the test waits for it; notes.txt staying
		// shows the choice depends on the file name.
		waitFor("the report taken", () -> !report.exists());
		assertTrue(other.exists());
	}

	@Test
	public void newVersionCodeWipesTheCache() throws IOException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Before any test line runs, setup has already stored the current code, 1.
		assertEquals(1, prefs.getInt("version_code", 0));
		File cached = new File(LocalCacheUtil.getCacheImgDir(app), "page.png");
		FileUtils.writeStringToFile(cached, "png", "UTF-8");
		app.onCreate();
		assertTrue("same version keeps the cache", cached.exists());
		// Storing 7 makes the next onCreate see a different code, so it wipes the cache and writes
		// 1 back, as the two asserts below check.
		prefs.edit().putInt("version_code", 7).commit();
		app.onCreate();
		assertFalse(cached.exists());
		assertEquals(1, prefs.getInt("version_code", 0));
	}

	@Test
	public void uncaughtExceptionLeavesAReport() throws Exception {
		// Every test's app chains the handler to the one before; start the chain afresh.
		Thread.setDefaultUncaughtExceptionHandler(null);
		app.onCreate();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		t.join();
		// Cleared again so the handler installed here does not catch exceptions thrown in later
		// tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		File[] reports = app.getFilesDir().listFiles(new LogFilter());
		assertEquals(1, reports.length);
		assertTrue(FileUtils.readFileToString(reports[0], "UTF-8").contains("IllegalStateException: boom"));
	}
}
