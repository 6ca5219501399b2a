/*
 * These tests drive the app's screens and services through Robolectric: a test builds an activity
 * or service, clicks its views, then checks which activity or service Android was asked to start
 * or stop, or which App and settings fields changed. Robolectric only records service starts, so
 * startNext from TrackerRunner creates the requested service, which lets its own effects happen.
 * Login and registration go to TrackerServer in package server, and the test waits with until for
 * the background answer. All checks read the App object of the running test, which activities and
 * services also use, so its fields can be set or asserted directly.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.startNext;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import server.TrackerServer;

/** Screens: the launcher's buttons, speech settings, account, the floating start button, mail notification. */
@RunWith(TrackerRunner.class)
public class ScreensTest {
    /**
     * Set in setUp for every test, so no test sees another test's App.
     */
    App app;

    @Before
    public void setUp() {
        app = app();
    }

    /**
     * Turns the CharSequence into a String so that assertEquals compares text rather than objects.
     */
    static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void launcherButtonsOpenOrStartTheirParts() {
        // setup() runs create, start and resume, so the views exist and the click listeners are
        // set before any click.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays run in parallel: the button at index i must open the activity at index i,
        // so both keep the same length and order.
        int[] opens = {R.id.buttonPhoto, R.id.buttonSpeak, R.id.buttonAccount, R.id.buttonLogbook, R.id.buttonNewLink};
        Class<?>[] screens = {FotoMakeAcivity.class, SettingsSpeakActivity.class, LogRegActivity.class, BlankActivity.class, LinkActivity.class};
        for (int i = 0; i < opens.length; i++) {
            m.findViewById(opens[i]).performClick();
            // getNextStartedActivity removes the oldest recorded start, so each click's intent is
            // used up before the next click.
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // The start button is only expected to request MyService; startNext then runs it so that
        // the stop button finds tracking on.
        m.findViewById(R.id.buttonStart).performClick();
        startNext(MyService.class);
        m.findViewById(R.id.buttonStop).performClick();
        // Stops are popped in order: MyService must be stopped first, then InfoService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(InfoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        m.findViewById(R.id.buttonPhotoService).performClick();
        startNext(PhotoService2.class);
        // A second click of the same button is expected to stop the PhotoService2 that the first
        // click started.
        m.findViewById(R.id.buttonPhotoService).performClick();
        assertEquals(PhotoService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The floating button first asks for overlay permission through startActivityForResult
        // with request code app.mySYSTEM_ALERT_WINDOW.
        m.findViewById(R.id.buttonButtonPhoto).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(app.mySYSTEM_ALERT_WINDOW, asked.requestCode);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The permission is granted before the result is delivered. Result code 0 is
        // RESULT_CANCELED, yet ButtonService is expected to start, so only the overlay permission
        // is meant to decide.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(m).receiveResult(asked.intent, 0, null);
        startNext(ButtonService.class);
        m.findViewById(R.id.buttonButtonStart).performClick();
        startNext(ButtonStartService.class);

        ((Spinner) m.findViewById(R.id.spinnerCategory)).setSelection(8);
        // Spinner reports a selection through a posted callback, so the main looper is idled
        // before App.CatIndex can show index 8.
        shadowOf(getMainLooper()).idle();
        assertEquals(8, app.CatIndex);
    }

    @Test
    public void speechSettingsShowChangeAndKeep() {
        // The screen reads these fields and the list of running services while it is built, so
        // they are set first.
        app.set.useCruiseControl = true;
        // ServiceWorking together with InfoService in the ActivityManager list makes pausing the
        // screen stop MyService and InfoService, as the asserts after pause expect.
        app.ServiceWorking = true;
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, InfoService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        ActivityController<SettingsSpeakActivity> c = Robolectric.buildActivity(SettingsSpeakActivity.class).setup();
        SettingsSpeakActivity a = c.get();
        // Only two points of the seekbar's scale are checked: the starting label at 1000 m and
        // 5000 m at progress 4.
        assertEquals("Говорить пробег каждые 1000 метров", text(a.tvSpeakProbegRasst));
        a.sbSpeakProbegRasst.setProgress(4);
        assertEquals("Говорить пробег каждые 5000 метров", text(a.tvSpeakProbegRasst));
        a.swSpeakNear.setChecked(true);
        a.swCruiseControl.setChecked(false);
        // Nothing is saved or restarted before onPause, so every settings check comes after it.
        c.pause();

        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(InfoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        startNext(MyService.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new Settings object reads from storage, so these asserts show that the values were
        // written, not just held in app.set.
        Settings kept = new Settings(app);
        kept.ReadSettings();
        assertEquals(5000, kept.SpeakProbegRasst);
        assertTrue(kept.SpeakNear);
        assertFalse(kept.useCruiseControl);
    }

    /**
     * Works for LoginActivity and its subclass RegActivity. It returns the activity either when it
     * finishes on success or when tvStatus gets an error text. If neither happens, until throws
     * after about ten seconds.
     */
    LoginActivity submit(Class<? extends LoginActivity> screen, String login, String password) throws Exception {
        LoginActivity a = Robolectric.buildActivity(screen).setup().get();
        a.etLogin.setText(login);
        a.etPassword.setText(password);
        a.findViewById(R.id.buttonOk).performClick();
        until(() -> a.isFinishing() || text(a.tvStatus).length() > 0);
        return a;
    }

    @Test
    public void loginStoresAccountAndWrongPasswordShowsError() throws Exception {
        LogRegActivity logReg = Robolectric.buildActivity(LogRegActivity.class).setup().get();
        logReg.findViewById(R.id.buttonLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(logReg).getNextStartedActivity().getComponent().getClassName());
        // The nanoTime suffix keeps logins unique, because TrackerServer's users stay in place
        // across tests.
        TrackerServer.User u = TrackerServer.addUser("ivan" + System.nanoTime(), "secret1");
        // The wrong password must show the server's error text and leave the account logged out.
        assertEquals("Неверный пароль", text(submit(LoginActivity.class, u.login, "wrong").tvStatus));
        assertFalse(app.set.Logged);
        // On success the screen closes and settings keep the id the server gave, the password and
        // the Logged flag.
        assertTrue(submit(LoginActivity.class, u.login, "secret1").isFinishing());
        assertEquals(u.id, app.set.id);
        assertEquals("secret1", app.set.Password);
        assertTrue(app.set.Logged);
    }

    @Test
    public void registrationMakesNewAccountOrByImei() throws Exception {
        String login = "new" + System.nanoTime();
        assertTrue(submit(RegActivity.class, login, "pw").isFinishing());
        assertEquals(TrackerServer.byLogin(login).id, app.set.id);
        // Registering the same login again must fail with the "login taken" status and keep the
        // screen open.
        assertEquals("Логин занят", text(submit(RegActivity.class, login, "pw").tvStatus));

        LogRegActivity logReg = Robolectric.buildActivity(LogRegActivity.class).setup().get();
        // IMEI registration makes the login itself: the saved login begins with "imei" and the
        // password is app.IDENT_NUM.
        logReg.findViewById(R.id.buttonRegImei).performClick();
        until(logReg::isFinishing);
        assertTrue(app.set.Login.startsWith("imei"));
        assertEquals(app.IDENT_NUM, app.set.Password);
    }

    @Test
    public void startButtonCountsDownAndStartsTracking() throws Exception {
        Date now = new Date();
        // The link runs from one minute ago to one minute ahead, so it is current while the first
        // service is created.
        app.linkList.add(new Link(1, "поездка", new Date(now.getTime() - 60000), new Date(now.getTime() + 60000), false, false, 5));
        ButtonStartService button = Robolectric.buildService(ButtonStartService.class).create().get();
        // With a current link the countdown starts above 990. After the link's end is set to now,
        // it starts between 91 and 100.
        assertTrue(button.counter > 990);
        // A click on the surface starts tracking at once, without waiting for the countdown.
        button.olSv.performClick();
        startNext(MyService.class);
        button.sh = button.olSv.getHolder(); // a surface that gives no canvas, as once it is destroyed
        // Counter 1 makes the next tick end the countdown, and the service must then stop itself
        // even though it cannot draw.
        button.counter = 1;
        until(() -> shadowOf(button).isStoppedBySelf());

        app.linkList.get(0).end = now;
        ButtonStartService plain = Robolectric.buildService(ButtonStartService.class).create().get();
        assertTrue(plain.counter <= 100 && plain.counter > 90);
        // Turning showButtonStart off must make the service stop itself early, while the counter
        // is still above 90.
        app.set.showButtonStart = false;
        until(() -> shadowOf(plain).isStoppedBySelf());
        assertTrue(plain.counter > 90);
    }

    @Test
    public void mailNotificationOpensMessage() {
        // Trace from IdNotif = n: the first two messages use ids n and n+1. The decrement sets
        // IdNotif back to n+1, so the third message reuses n+1 and replaces "Я на месте". The loop
        // then reads ids n and n+1.
        app.sendNotifMsg("Иван", new Date(0), "Встречаемся в пять", 7);
        app.sendNotifMsg("Олег", new Date(0), "Я на месте", 8);
        app.IdNotif--; // a restarted app numbers its notifications from 1 again
        app.sendNotifMsg("Олег", new Date(0), "Уже еду", 9);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] shown = {"От: Иван\n" + new Date(0) + "\n\nВстречаемся в пять", "От: Олег\n" + new Date(0) + "\n\nУже еду"};
        for (int i = 0; i < 2; i++) {
            Notification n = shadowOf(nm).getNotification(app.IdNotif - 2 + i);
            // getSavedIntent gives the intent inside the notification's PendingIntent. Opening
            // MsgActivity with it shows that the extras carry sender, date and text in the "От:
            // name, date, blank line, text" layout.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            MsgActivity m = Robolectric.buildActivity(MsgActivity.class, open).setup().get();
            assertEquals(shown[i], text(m.findViewById(R.id.textViewMsg)));
        }
    }
}
