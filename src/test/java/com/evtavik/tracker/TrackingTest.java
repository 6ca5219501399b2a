/*
 * These tests follow tracking from simulated LocationManager fixes into App.TrkPoints and on to
 * TrackerServer through the send timer. They also cover alarm mode, speed-camera speech and the
 * app's reactions to headset, shutdown and screen-on broadcasts. setUp grants both location
 * permissions, logs in a fresh user and keeps LocationManager for the gps helper. fix builds a GPS
 * Location, and gps delivers it and idles the main looper so the app's listener has run before any
 * assert.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.startNext;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.TrackerServer;

/** Tracking: MyService, GPSService, the send timer, the alarm chain, speed cameras, system events. */
@RunWith(TrackerRunner.class)
public class TrackingTest {
    App app;
    TrackerServer.User user;
    LocationManager lm;

    @Before
    public void setUp() {
        app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        user = loggedIn("trk");
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Both time stamps are taken at call time, so every call gives a newer fix than the last. The
     * speed of 10 m/s is the 36 km/h heard in SpeechTest. SpeechTest also uses this helper.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setSpeed(10);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    void gps(double lat, double lon) {
        shadowOf(lm).simulateLocation(fix(lat, lon));
        // Delivered fixes are handled through the main looper, so it is idled before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fixesReachTheServerAndAreMarkedSent() throws Exception {
        // startSrv requests MyService, and MyService in turn requests GPSService, so both are run
        // in this order.
        app.startSrv();
        startNext(MyService.class);
        assertTrue(app.ServiceWorking);
        startNext(GPSService.class);
        gps(55.7400, 37.6100);
        // A new fix is both held in TrkPoints and counted as not yet sent.
        assertEquals(1, app.TrkPoints.size());
        assertEquals(1, app.countTrkArcNotSent);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        // After one send period, the point must have left the list and the unsent count must be 0.
        until(() -> app.TrkPoints.isEmpty() && app.countTrkArcNotSent == 0);
        assertEquals(1, user.points.size());
        // lat() is a float, hence the tolerance of 1e-4.
        assertEquals(55.74f, user.points.get(0).lat(), 1e-4);
        // The send also leaves a status of "100" and settings on the server.
        assertEquals("100", user.status);
        assertTrue(user.settings != null);
    }

    @Test
    public void alarmModeGivesOneFixPerAlarmAndSetsTheNext() throws Exception {
        // With a 300 s period, MyService is expected to schedule an alarm that the test can peek
        // at.
        app.set.GPSPeriod = 300;
        app.startSrv();
        startNext(MyService.class);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(am).peekNextScheduledAlarm();
        // ActivityManager is made to list MyService as running while the alarm is handled.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        shadowOf(am).fireAlarm(first);
        shadowOf(getMainLooper()).idle();
        startNext(GPSIntentService.class);
        // Trace: if the first alarm triggers at T ms, the next one must be at T − 1000 + 300000 =
        // T + 299000, within 100 ms.
        assertEquals(first.getTriggerAtMs() - 1000 + 300 * 1000, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs(), 100);

        // A GPSService made for the alarm must stop itself after one fix: one point per alarm.
        GPSService gps = Robolectric.buildService(GPSService.class).create().get();
        gps(55.7400, 37.6100);
        assertEquals(1, app.TrkPoints.size());
        assertTrue(shadowOf(gps).isStoppedBySelf());
    }

    @Test
    public void speedCameraAheadIsSpoken() throws Exception {
        // Waits until a camera database version is stored, so camera points can be loaded.
        until(() -> app.set.speedcamVer > 0);
        app.startSrv();
        startNext(MyService.class);
        startNext(GPSService.class);
        gps(55.7500, 37.6175);
        until(() -> app.speedCamPoints != null);
        // Three minutes of looper time pass before the first camera check here.
        // speedCameraSettingsChooseWhatIsSaid idles the same three minutes before findSpeedCam.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The move of 0.0005° north gives a northward heading, so the camera is "на 12 часов",
        // straight ahead. The double space in the expected text is matched as it stands.
        gps(55.7505, 37.6175);
        String said = shadowOf(app.tts.tts).getLastSpokenText();
        assertTrue(said, said.startsWith("спереди  на 12 часов 200 метров камера скорости. 60 километров в час."));
        assertTrue(said, said.endsWith("Камера скорости"));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.GPSPeriod));
        gps(55.7510, 37.6175);
        // Another period and another fix must not repeat the warning: the last spoken text is
        // still the same one.
        assertEquals(said, shadowOf(app.tts.tts).getLastSpokenText());
    }

    @Test
    public void speedCameraSettingsChooseWhatIsSaid() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The camera sits 0.0015° of latitude (about 167 m) due north of this position, and the
        // expected phrase gives that as 200 metres.
        app.curLatGPS = 55.7505;
        app.curLonGPS = 37.6175;
        app.curSpeed = 10;
        // The 60 in these arguments is the limit heard in the phrase.
        SpeedCamPoint cam = new SpeedCamPoint(0, 1, 37.6175, 55.7520, 1, 60, 0, 0, 300, 0, "null", 0);
        app.speedCamPoints = new ArrayList<>(Collections.singletonList(cam));
        ShadowTextToSpeech tts = shadowOf(app.tts.tts);
        // With SpeedCamSpeedLimit on, nothing is said at 36 km/h, which is under the camera's 60.
        app.set.SpeedCamSpeedLimit = true;
        app.findSpeedCam();
        assertNull(tts.getLastSpokenText());

        app.set.SpeedCamSpeedLimit = false;
        app.set.SpeedCamOnlyFront = true;
        // Heading 180 points away from a camera to the north, so SpeedCamOnlyFront keeps it
        // silent. Heading 10 lets it speak.
        app.curAzimutOnSpeed = 180;
        app.findSpeedCam();
        assertNull(tts.getLastSpokenText());
        app.curAzimutOnSpeed = 10;
        app.findSpeedCam();
        assertEquals("через 200 метров камера скорости. 60 километров в час.", tts.getLastSpokenText());

        // heading across north: the camera straight ahead is still in front, and smoothing keeps near north
        tts.clearLastSpokenText();
        // Clearing SayTime lets the same camera be announced again.
        cam.SayTime = 0;
        // 350 is 10° west of north, so the camera at bearing 0 is only 10° off across the 360
        // wrap.
        app.curAzimutOnSpeed = 350;
        app.findSpeedCam();
        assertEquals("через 200 метров камера скорости. 60 километров в час.", tts.getLastSpokenText());
        Location l = fix(55.7505, 37.6175);
        l.setBearing(10);
        app.updateCurGPS(l, "GPS");
        // 4 lies between 350 and 10 on the short way across north (it is 0.3·(−10) + 0.7·10 with
        // 350 read as −10). A plain average of the two numbers would be 180.
        assertEquals(4, app.curAzimutOnSpeed, 1e-6);
    }

    @Test
    public void headsetStartsTrackingOnlyWithAutoStartAndWaitServiceWaitsForIt() {
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        // State 1 means plugged in. With AutoStartHeadset off, no service may be requested.
        app.sendBroadcast(plug);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.set.AutoStartHeadset = true;
        app.set.changed = true;
        app.set.SaveIfChanged();
        // onCreate runs again so App starts with the saved AutoStartHeadset and requests
        // WaitService. After that, the same broadcast must request MyService.
        app.onCreate();
        startNext(WaitService.class);
        app.sendBroadcast(plug);
        shadowOf(getMainLooper()).idle();
        startNext(MyService.class);
    }

    @Test
    public void shutdownKeepsPointsAndScreenOnSetsAlarmAgain() {
        app.set.ArcTrkIfNotSend = true;
        app.add2arr(fix(55.74, 37.61), "GPS");
        // With ArcTrkIfNotSend on, a new point is not counted as unsent until the shutdown
        // broadcast stores it.
        assertEquals(0, app.countTrkArcNotSent);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, app.countTrkArcNotSent);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.set.GPSPeriod = 300;
        app.ServiceWorking = true;
        app.dozeMode = true;
        // With tracking on, a 300 s period and dozeMode set, screen-on must leave exactly one
        // scheduled alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }
}
