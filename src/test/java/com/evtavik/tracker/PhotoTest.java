/*
 * Tests every photo path against TrackerServer: the camera-app flow of FotoMakeAcivity, the
 * floating ButtonService button that starts PhotoService2, PhotoService2 taking photos by distance
 * on its own, and the unload folder for photos the server did not get. setUp fixes a current
 * position and time so that uploads carry known values. The @After hook restarts the socket after
 * the tests that stop it.
 */
package com.evtavik.tracker;

import static android.os.Looper.getMainLooper;
import static com.evtavik.tracker.TrackerRunner.app;
import static com.evtavik.tracker.TrackerRunner.loggedIn;
import static com.evtavik.tracker.TrackerRunner.startNext;
import static com.evtavik.tracker.TrackerRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

/** Photos: the camera app, the floating photo button, photos along the way, unsent photos. */
@RunWith(TrackerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    App app;
    TrackerServer.User user;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the paths of the first files folder; each test here has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = app();
        user = loggedIn("foto");
        app.curLat = 55.752;
        app.curLon = 37.618;
        app.curTime = System.currentTimeMillis();
    }

    @After
    public void serverBack() {
        TrackerServer.startSocket();
    }

    FotoMakeAcivity takeWithCameraApp() throws Exception {
        FotoMakeAcivity a = Robolectric.buildActivity(FotoMakeAcivity.class).setup().get();
        // The activity must have asked a camera app to capture an image. That request is consumed
        // below when the result is delivered.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        // A 1600x1200 solid-colour JPEG is written where the activity expects the captured image,
        // and then RESULT_OK is delivered.
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(FotoMakeAcivity.SavedPhotoPath)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return a;
    }

    @Test
    public void cameraAppPhotoIsScaledAndUploaded() throws Exception {
        FotoMakeAcivity a = takeWithCameraApp();
        String name = FotoMakeAcivity.SavedNamePhotoPath;
        until(() -> !user.photos.isEmpty());
        // The server must hold the photo under the saved name, with the position and time set in
        // setUp.
        assertEquals(new TrackerServer.Photo(name, 37.618f, 55.752f, app.curTime), user.photos.get(0));
        assertTrue(a.isFinishing());
        Bitmap sent = android.graphics.BitmapFactory.decodeFile(new File(TrackerServer.photoDir, name + ".jpg").getPath());
        // The 1600x1200 capture must arrive as 800x600, half of each side with the aspect ratio
        // kept.
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
    }

    @Test
    public void noPositionYetIsSaidAndNothingSent() throws Exception {
        // A curTime of 0 means that no position has been fixed yet.
        app.curTime = 0;
        assertTrue(takeWithCameraApp().isFinishing());
        assertEquals("Координаты еще не определены. Фото сохранено, но не отправлено", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FotoMakeAcivity.SavedPhotoPath).exists());
        // The floating button path must refuse in the same way, which makes the second toast.
        Robolectric.buildService(ButtonService.class).create().get().olSv.performClick();
        startNext(PhotoService2.class);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Координаты еще не определены. Фото сохранено, но не отправлено", ShadowToast.getTextOfLatestToast());
        // The short sleep and idle give any stray upload time to finish before the test checks
        // that none reached the server.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(user.photos.isEmpty());
    }

    @Test
    public void floatingButtonTapTakesOnePhotoAndDragKeepsPosition() throws Exception {
        ButtonService button = Robolectric.buildService(ButtonService.class).create().get();
        button.olSv.performClick();
        PhotoService2 photo = startNext(PhotoService2.class);
        until(() -> user.photos.size() == 1);
        assertTrue(new File(Utils.getDir(app), user.photos.get(0).name() + ".jpg").exists());
        // Both services must stop themselves after the single photo.
        assertTrue(shadowOf(photo).isStoppedBySelf());
        assertTrue(shadowOf(button).isStoppedBySelf());

        // A drag from (100,100) to (130,80) must store the offset (30, -20) as the window
        // position, and a fresh Settings reads it back.
        button.onTouch(button.olSv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        button.onTouch(button.olSv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 80, 0));
        assertTrue(button.onTouch(button.olSv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130, 80, 0)));
        Settings kept = new Settings(app);
        kept.ReadSettings();
        assertEquals(30, kept.ButtonsWindowX, 0);
        assertEquals(-20, kept.ButtonsWindowY, 0);
    }

    @Test
    public void photoServiceTakesPhotoEveryRasstUploadImg() throws Exception {
        ServiceController<PhotoService2> c = Robolectric.buildService(PhotoService2.class).create();
        assertTrue(app.PhotoServiceWorking);
        // The last photo point is set 0.005 degrees of latitude south of the current position,
        // about 556 metres.
        app.PhotoLat = 55.752 - 0.005;
        app.PhotoLon = 37.618;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> user.photos.size() == 1);
        // After the photo, the reference point moves to the current latitude.
        assertEquals(55.752, app.PhotoLat, 0);
        // A move of 0.001 degrees, about 111 metres, must not produce a second photo.
        app.curLat = 55.753;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertEquals(1, user.photos.size());
        c.destroy();
        // Destroying the service must clear the working flag.
        assertFalse(app.PhotoServiceWorking);
    }

    @Test
    public void unsentPhotoWaitsInUnloadAndGoesWithTheTimer() throws Exception {
        TrackerServer.stopSocket();
        takeWithCameraApp();
        String name = FotoMakeAcivity.SavedNamePhotoPath;
        File unload = new File(app.set.PhotoDir + "/unload", name + ".jpg");
        // With the socket stopped, the name must land in FotoNotSend and the image in
        // PhotoDir/unload.
        until(() -> app.FotoNotSend.contains(name));
        assertTrue(unload.exists());

        TrackerServer.startSocket();
        // Once the socket is back, the next send period sends the waiting photo, and success
        // deletes the unload copy.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.set.PeriodSend));
        until(() -> !user.photos.isEmpty() && user.photos.get(0).name().equals(name));
        assertFalse(unload.exists());
    }
}
