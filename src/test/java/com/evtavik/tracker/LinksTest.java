/*
 * Drives the links screens with Robolectric. MainActivity asks to start LinkActivity for a result,
 * the test builds that activity from the recorded intent, clicks a button and hands the result
 * back. A new link must get a server id, and edits, the unlimited flag and deletion must reach
 * TrackerServer.links. The secret is expected only after MainActivity pauses and resumes.
 */
package com.evtavik.tracker;

import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.TrackerServer;

/** Links: made in LinkActivity, listed on MainActivity, shared, changed, deleted. */
@RunWith(TrackerRunner.class)
public class LinksTest {
    App app;
    TrackerServer.User user;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = app();
        user = loggedIn("lnk");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Holds the last start-for-result request. open sets it and click reuses it to return the
     * result, so open must run first.
     */
    ShadowActivity.IntentForResult asked;

    /** Android's part: opens LinkActivity as MainActivity asked. */
    LinkActivity open() {
        asked = shadowOf(main.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(LinkActivity.class, asked.intent).setup().get();
    }

    /** A click in LinkActivity, its result handed back to MainActivity. */
    void click(LinkActivity link, int button) {
        link.findViewById(button).performClick();
        // Robolectric does not deliver activity results by itself, so LinkActivity's result code
        // and intent are passed to MainActivity here.
        shadowOf(main.get()).receiveResult(asked.intent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
    }

    void newLink(String name) throws Exception {
        main.get().findViewById(R.id.buttonNewLink).performClick();
        LinkActivity link = open();
        // An id extra of 0 marks a new link, while -1 would mean that the extra is missing.
        assertEquals(0, asked.intent.getLongExtra("id", -1));
        // tvu is reached statically on LinkActivity, not through the instance.
        LinkActivity.tvu.setText(name);
        click(link, R.id.buttonNewLink);
        assertEquals(name, app.linkList.get(0).name);
        // The name appears in the list at once, but the positive server id arrives asynchronously.
        until(() -> app.linkList.get(0).id > 0);
    }

    /**
     * Clicks row 0 of the links list and opens the LinkActivity that MainActivity requests for it.
     */
    LinkActivity openFirst() {
        ((ListView) main.get().findViewById(R.id.listViewLinks)).performItemClick(null, 0, 0);
        return open();
    }

    @Test
    public void newLinkGetsServerIdAndAfterReloadItsSecretIsShared() throws Exception {
        newLink("На дачу");
        TrackerServer.Link onServer = TrackerServer.links.get(app.linkList.get(0).id);
        assertEquals("На дачу", onServer.name);
        assertEquals(user.id, onServer.user);

        // Pausing and resuming MainActivity is what this test expects to bring the secret from the
        // server.
        main.pause().resume();
        until(() -> app.linkList.get(0).secret != 0);
        assertEquals(onServer.secret, app.linkList.get(0).secret);
        click(openFirst(), R.id.buttonClipBoard);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://tracker.example/l/?s=" + onServer.secret, cb.getText().toString());
    }

    @Test
    public void linkIsSavedAndDeleted() throws Exception {
        newLink("Работа");
        TrackerServer.Link onServer = TrackerServer.links.get(app.linkList.get(0).id);
        LinkActivity link = openFirst();
        LinkActivity.tvu.setText("Работа и дом");
        link.findViewById(R.id.switchUnlimLink).performClick();
        click(link, R.id.buttonSave);
        assertEquals("Работа и дом", app.linkList.get(0).name);
        assertTrue(app.linkList.get(0).unlim);
        // The local list changes at once, while the server copy is polled until the new name
        // arrives.
        until(() -> "Работа и дом".equals(onServer.name));
        assertEquals(1, onServer.unlim);

        click(openFirst(), R.id.buttonDelLink);
        assertTrue(app.linkList.isEmpty());
        until(() -> !TrackerServer.links.containsKey(onServer.id));
    }
}
