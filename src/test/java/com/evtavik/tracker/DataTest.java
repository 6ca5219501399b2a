/*
 * Tests moving both databases to a new data folder, and the crash handler that onCreate installs.
 * moveDB runs twice on the same target, and afterwards the old files must be gone, settings marked
 * changed and the moved track still readable. The crash test sets its own default handler first,
 * then checks that the report file is written and that the exception still reaches that earlier
 * handler.
 */
package com.evtavik.tracker;

import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Moving the data folder; the crash report. */
@RunWith(TrackerRunner.class)
public class DataTest {
    @Test
    public void moveDbMovesBothDatabasesAndReopensThem() throws Exception {
        App app = app();
        // Waits until the speedcam database is loaded, so that there is a second database file to
        // move.
        until(() -> app.set.speedcamVer > 0);
        app.set.updateLoginPasswordId("mover", "pw", 1234, "s");
        app.add2arr(TrackingTest.fix(55.74, 37.61), "GPS");
        File oldTrack = new File(app.dbHelper.getDatabaseName());
        File oldCams = new File(app.dBspeedcam.getDatabaseName());
        File dir = new File(app.getFilesDir(), "moved");
        dir.mkdirs();

        assertTrue(app.moveDB(dir.getPath() + "/"));
        // A second move to the folder already in use must still return true.
        assertTrue(app.moveDB(dir.getPath() + "/"));
        assertFalse(oldTrack.exists());
        assertFalse(oldCams.exists());
        assertTrue(new File(dir, "speedcam.db").exists());
        assertTrue(app.set.changed);
        // Canonical paths are compared because the stored name and the built path may differ in
        // form.
        assertEquals(new File(dir, DBHelp.DATABASE_NAME).getCanonicalPath(), new File(app.dbHelper.getDatabaseName()).getCanonicalPath());
        android.database.Cursor c = app.dbHelper.getReadableDatabase().rawQuery("select lat from track", null);
        assertTrue(c.moveToFirst());
        assertEquals(55.74, c.getDouble(0), 1e-4);
        c.close();
    }

    @Test
    public void crashIsWrittenToFileAndHandedOn() throws Exception {
        App app = app();
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = (t, e) -> handedOn[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(before);
        try {
            app.onCreate();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("сбой");
            });
            crash.start();
            crash.join();
        } finally {
            // Clears the process-wide default handler so that later tests inherit neither handler.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), ExceptionHandler.FILE_NAME).toPath()), "UTF-8");
        assertTrue(report.contains("java.lang.IllegalStateException: сбой"));
        assertEquals("сбой", handedOn[0].getMessage());
    }
}
