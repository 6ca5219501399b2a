/*
 * Tests the offline track archive against TrackerServer. With the server socket stopped, points
 * queued by add2arr spill to the track table after a send period, and a new onCreate reloads and
 * resends them. Other tests cover the upgrade from schema 7 to 9, rows committed before a failing
 * point, and a single failed point staying in memory. The @After hook restarts the socket so a
 * stopped server never carries into the next test.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.TrackerServer;

/** The offline archive: points spilled to DBHelp after failed sends, reloaded and resent. */
@RunWith(TrackerRunner.class)
public class ArchiveTest {
    App app;
    TrackerServer.User user;

    @Before
    public void setUp() {
        app = app();
        user = loggedIn("arc");
        // Archiving of unsent points is switched on for every test in this class.
        app.set.ArcTrkIfNotSend = true;
    }

    @After
    public void serverBack() {
        TrackerServer.startSocket();
    }

    int unsentInArchive() {
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        // Reads the sent = 0 count straight from the database rather than from the app's counters.
        Cursor c = db.rawQuery("select count(*) from track where sent = 0", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void failedSendsSpillToArchiveAndRestartResendsThem() throws Exception {
        TrackerServer.stopSocket();
        // Adds one fix per GPSPeriod across 300 seconds, each 30 s and 0.001 degrees of latitude
        // after the previous one. The assertions expect 11 points, which is what i from 0 to 10
        // gives when GPSPeriod is 30.
        for (int i = 0; i <= 300 / app.set.GPSPeriod; i++) {
            Location l = TrackingTest.fix(55.74 + i * 0.001, 37.61);
            l.setTime(l.getTime() + i * 30000L);
            app.add2arr(l, "GPS");
        }
        // Advancing the main looper by PeriodSend fires the send timer. until then waits for the
        // failed attempt to empty TrkPoints into the archive.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        until(() -> app.TrkPoints.isEmpty());
        assertEquals(11, unsentInArchive());
        assertEquals(11, app.countTrkArcNotSent);

        TrackerServer.startSocket();
        // Running onCreate again with the socket back must reload all 11 unsent rows into
        // TrkPoints before they are sent.
        app.onCreate();
        assertEquals(11, app.TrkPoints.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        until(() -> app.TrkPoints.isEmpty());
        assertEquals(11, user.points.size());
        assertEquals(0, unsentInArchive());
    }

    @Test
    public void archiveOfSchema7IsUpgradedWithItsPoints() {
        String name = app.set.DataDir + "/" + DBHelp.DATABASE_NAME;
        // The helper is closed before its file is deleted and rebuilt by hand with the version 7
        // track table and one unsent row.
        app.dbHelper.close();
        SQLiteDatabase.deleteDatabase(new File(name));
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(name, null);
        old.execSQL("create table track ( id integer primary key autoincrement, lat double, lon double, time long, acc double,alt double, speed double,type char(1), az integer(4), sent integer(1), mtime long )");
        old.execSQL("insert into track (lat, lon, time, type, sent) values (55.7, 37.6, 1, 'G', 0)");
        old.setVersion(7);
        old.close();
        // Opening a new DBHelp runs the upgrade. The row must survive, and objects named trk_time
        // and trk_sent must exist afterwards.
        SQLiteDatabase db = new DBHelp(app, app).getReadableDatabase();
        assertEquals(9, db.getVersion());
        Cursor c = db.rawQuery("select (select count(*) from track), (select count(*) from sqlite_master where name in ('trk_time', 'trk_sent'))", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void pointThatFailsToSaveKeepsEarlierOnesCommitted() {
        app.add2arr(TrackingTest.fix(55.74, 37.61), "GPS");
        // A point with id -1 and an empty type follows a normal fix. Saving it is expected to
        // fail, while the first row stays committed and is marked saved.
        app.TrkPoints.add(new TrkPoint(37.62f, 55.75f, 2, 0, 0, 0, 2, "", 0, false, false, -1));
        app.dbHelper.saveAll2arc();
        // A second helper counts rows through its own connection, so only committed data is seen.
        DBHelp other = new DBHelp(app, app);
        Cursor c = other.getReadableDatabase().rawQuery("select count(*) from track", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        other.close();
        assertTrue(app.TrkPoints.get(0).saved);
    }

    @Test
    public void fewFailedPointsStayInMemory() throws Exception {
        TrackerServer.stopSocket();
        app.add2arr(TrackingTest.fix(55.74, 37.61), "GPS");
        Handler timer = app.sendHandler;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        // A new sendHandler shows that the failed round finished and the timer was set again. The
        // single point must then still be in memory and not in the archive.
        until(() -> app.sendHandler != timer);
        assertEquals(1, app.TrkPoints.size());
        assertEquals(0, unsentInArchive());
        assertTrue(user.points.isEmpty());
    }
}
