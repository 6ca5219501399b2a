/*
 * Tests both directions of the logbook against TrackerServer. An entry typed in BlankActivity is
 * posted, shown with the user's login and raises no notification. Entries from another user arrive
 * during a send round and each raise a notification. Tapping the older notification must open
 * BlankActivity with a time extra and show that entry first.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.TrackerServer;

/** The logbook: own entries written in BlankActivity and sent, other users' entries notified. */
@RunWith(TrackerRunner.class)
public class LogbookTest {
    App app;
    TrackerServer.User user;

    @Before
    public void setUp() {
        app = app();
        user = loggedIn("lb");
    }

    static String shown(BlankActivity a) {
        return ((TextView) a.findViewById(R.id.textViewLogbook)).getText().toString();
    }

    @Test
    public void ownEntryIsSentAndComesBackInTheLogbook() throws Exception {
        ActivityController<BlankActivity> c = Robolectric.buildActivity(BlankActivity.class).setup();
        BlankActivity a = c.get();
        a.etMsg.setText("Пробка на МКАДе");
        a.findViewById(R.id.buttonSendLogbook).performClick();
        until(() -> app.msgLogBook.size() > 0);
        // The extra second of looper time lets the posted main-thread update reach the text view.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(a).contains(user.login + ": Пробка на МКАДе"));
        // msgLogBook2Load must be empty once the entry has gone through.
        assertTrue(app.msgLogBook2Load.isEmpty());
        TrackerServer.Entry e = TrackerServer.logbook.get(TrackerServer.logbook.size() - 1);
        assertEquals(user.id, e.author());
        assertEquals("Пробка на МКАДе", e.text());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void otherUsersEntryIsNotifiedAndOpensLogbook() throws Exception {
        TrackerServer.User other = TrackerServer.addUser("oth" + System.nanoTime(), "pw");
        Thread.sleep(1000); // entries carry whole seconds: this one is later than the app's start
        TrackerServer.post(other, "Камера на Ленинском", 0);
        TrackerServer.post(other, "Пробка на Садовом", 0);
        // A queued track point gives the send timer something to send. The other user's entries
        // are expected back from that round.
        app.TrkPoints.add(new TrkPoint(37.6f, 55.7f, 1, 0, 0, 0, 1, "GPS", 0, false, false, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).getAllNotifications().size() == 2);
        // IdNotif is expected to advance once per entry, so IdNotif - 2 is the first of the two,
        // the camera entry.
        Notification n = shadowOf(nm).getNotification(app.IdNotif - 2);
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), open.getComponent().getClassName());
        BlankActivity a = Robolectric.buildActivity(BlankActivity.class, open).setup().get();
        // The opening entry is prefixed with the time extra and followed by a blank line. The
        // second check finds it again within the full list.
        assertTrue(shown(a).startsWith(open.getStringExtra("time") + " " + other.login + ": Камера на Ленинском\n\n"));
        assertTrue(shown(a).contains(other.login + ": Камера на Ленинском\n"));
    }
}
