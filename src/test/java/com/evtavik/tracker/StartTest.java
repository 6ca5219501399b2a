/*
 * These tests check the app's start: App, created from the manifest, sets its first status,
 * creates its database and fetches the speed-camera database from the test server. The launcher
 * screen then shows that status. The first test also renders the launcher and prints its visible
 * texts. NATIVE graphics mode makes Robolectric draw real pixels, so start.png shows the actual
 * layout. The other tests cover reading the logbook at start and when a newer camera version is
 * kept.
 */
package com.evtavik.tracker;

import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import server.TrackerServer;

/**
 * The start: App created through the manifest, then the launcher screen. Also the app's start
 * command (README): prints the screen's texts and writes target/start.png.
 */
@RunWith(TrackerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void appStartsAndLauncherShowsStatus() throws Exception {
        App app = app();
        assertEquals(app.getString(R.string.Android6txt), app.StatString);
        // The database is opened read-only so the check cannot change it. It must report version
        // 9, so a change of that number in DBHelp must change this line too.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.set.DataDir + "/" + DBHelp.DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, db.getVersion());
        db.close();
        // Waits for the camera download to end: the version the server offers is stored and the
        // status names its 4 points.
        until(() -> app.set.speedcamVer == 20261201L && app.StatStringSpeedcam.contains("Камеры скорости 4 точек"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.textViewStatus);
        assertTrue(status.getText().toString().contains("Камеры скорости 4 точек"));

        View root = main.getWindow().getDecorView();
        // A fixed 720×1280 layout gives a picture of the same size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist, so this expects the
        // build's target folder to be present.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    @Test
    public void startReadsLogbookOverSocket() throws Exception {
        App app = app();
        TrackerServer.User author = TrackerServer.addUser("start" + System.nanoTime(), "pw");
        TrackerServer.post(author, "Привет с дороги", 0);
        loggedIn("me");
        // onCreate is run again after logging in, so the start-up read of the logbook happens for
        // a logged-in account and must bring the other user's post with its author.
        app.onCreate();
        assertTrue(app.msgLogBook.stream().anyMatch(m -> m.message.equals("Привет с дороги") && m.Login.equals(author.login)));
    }

    @Test
    public void newerCameraVersionIsKeptOnlyOnceDownloaded() throws Exception {
        App app = app();
        until(() -> app.set.speedcamVer == 20261201L);
        // The stored version is set lower than the server's, so a download would be due.
        app.set.speedcamVer = 20261100L;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        app.StatStringSpeedcam = "";
        // With Wi-Fi off, the cameras are still reported from the existing data, but the lower
        // version must stay, since nothing new was downloaded.
        new DBspeedcam(app, app);
        until(() -> app.StatStringSpeedcam.contains("Камеры скорости 4 точек"));
        assertEquals(20261100L, app.set.speedcamVer);

        wifi.setWifiEnabled(true);
        // With Wi-Fi on again, the download runs and the server's version is stored.
        new DBspeedcam(app, app);
        until(() -> app.set.speedcamVer == 20261201L);
    }

    /**
     * Walks the view tree depth first and prints only TextViews that are shown and not empty.
     * Buttons are included, since Button extends TextView.
     */
    static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
