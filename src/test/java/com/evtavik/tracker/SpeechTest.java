/*
 * These tests check what the app speaks and what it writes to App.StatString: mileage, nearby
 * places, the nearest other user, cruise-control speed, and places during tracking. setUp grants
 * fine location, logs a fresh user in on TrackerServer and fixes the current position. All
 * expected distances and directions are measured from that position. Spoken text comes from the
 * ShadowTextToSpeech behind app.tts.tts. Server answers are awaited with until, and timed work is
 * driven by idling the main looper for the app's own periods.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.startNext;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.TrackerServer;

/** Speech: mileage, places near me, who is near, cruise-control hints, places while tracking. */
@RunWith(TrackerRunner.class)
public class SpeechTest {
    App app;
    TrackerServer.User user;

    @Before
    public void setUp() {
        app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        user = loggedIn("say");
        // The expected 84 m, 737 m and 11x m answers hold only for this position.
        app.curLat = 55.752;
        app.curLon = 37.618;
    }

    /**
     * Returns only the latest utterance, or null if nothing has been spoken, so each check must
     * come right after the speech it expects.
     */
    String said() {
        return shadowOf(app.tts.tts).getLastSpokenText();
    }

    @Test
    public void mileageIsCountedAndSpoken() throws Exception {
        app.set.SpeakProbeg = true;
        app.set.SpeakProbegRasst = 200;
        // GPSService is created directly, without MyService, and the simulated fixes go to it.
        Robolectric.buildService(GPSService.class).create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(TrackingTest.fix(55.7500, 37.6100));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Trace: the two fixes are 0.003° of latitude apart on one longitude, and 0.003 × π/180 ×
        // about 6371 km is about 333.6 m. Hence the tolerance of 0.5 m.
        shadowOf(lm).simulateLocation(TrackingTest.fix(55.7530, 37.6100));
        shadowOf(getMainLooper()).idle();
        assertEquals(333.6, app.Probeg, 0.5);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        // 333.6 m is spoken in kilometres with two decimals, "0.33".
        until(() -> said() != null && said().endsWith("Пробег 0.33"));
        // SaidProbeg must equal the mileage that was just announced.
        assertEquals(app.Probeg, app.SaidProbeg, 0);
    }

    @Test
    public void placesNearMeOfTheChosenCategory() throws Exception {
        // Index 8 selects the category sent with the request, so only the two cafés of that
        // category come back.
        app.CatIndex = 8;
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.buttonNear).performClick();
        until(() -> app.StatString.startsWith("1 Кафе Уголок"));
        // Each place is number, title, compass direction, distance and "метров.", written one
        // after another with no separator.
        assertEquals("1 Кафе Уголок северо-запад 84 метров.2 Кафе Чайная северо-восток 737 метров.", app.StatString);
        assertEquals(app.StatString, said());
        // Within a second the status view is refreshed to StatString and StatStringSpeedcam on two
        // lines.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.StatString + "\n" + app.StatStringSpeedcam, ((TextView) m.findViewById(R.id.textViewStatus)).getText().toString());
    }

    @Test
    public void whoIsNearest() throws Exception {
        TrackerServer.User far = TrackerServer.addUser("far" + System.nanoTime(), "pw");
        TrackerServer.User near = TrackerServer.addUser("near" + System.nanoTime(), "pw");
        // All three points are ten minutes old, which gives the "10 минут назад" part.
        long tm = System.currentTimeMillis() - 10 * 60 * 1000;
        far.points.add(new TrackerServer.Point(37.618f, 55.90f, 0, tm, tm, 0, 0, 0, true));
        // The longitude is the same 37.618 as app.curLon. The near user is 0.001° of latitude
        // north of this user, about 111 m, which matches "11\d метров на север" and azimuth 0. The
        // far user is about 16 km away.
        near.points.add(new TrackerServer.Point(37.618f, 55.753f, 0, tm, tm, 0, 0, 0, true));
        user.points.add(new TrackerServer.Point(37.618f, 55.752f, 0, tm, tm, 0, 0, 0, true));
        app.getWhoNearest();
        until(() -> app.StatString.startsWith("до " + near.login));
        assertTrue(app.StatString, app.StatString.matches("до near\\d+ 11\\d метров на север 10 минут назад азимут 0"));
    }

    @Test
    public void cruiseControlSpeaksSpeed() {
        app.set.useCruiseControl = true;
        // 10 m/s × 3.6 = 36 km/h, the number in the expected phrase.
        app.curSpeed = 10;
        // With useCruiseControl on, startSrv is expected to request InfoService.
        app.startSrv();
        startNext(InfoService.class);
        assertTrue(app.InfoServiceWorking);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodPodskazokCruiseControl));
        assertEquals("Скорость 36 километров в час", said());
    }

    @Test
    public void placesAreSpokenWhileTracking() throws Exception {
        app.set.SpeakNear = true;
        // CatIndex is not set here, and the expected text mixes a café and a shop, so tracking
        // speaks places of all categories.
        app.set.SpeakNearPeriod = 30;
        app.startSrv();
        startNext(MyService.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        until(() -> app.StatString.startsWith("1 Кафе Уголок северо-запад 84 метров.2 Магазин Продукты"));

        app.set.SpeakNear = false;
        // StatString is cleared so that any new places answer would show. The sleep and the idle
        // that follow give a background request time to come back before the empty string is
        // checked.
        app.StatString = "";
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("", app.StatString);
    }
}
