/*
 * Foreground service that keeps the camera open with an off-screen preview and takes photos on
 * request and by distance. Every 5 seconds it compares the current position with the position of
 * the last uploaded photo, and takes a shot once RasstUploadImg metres are covered. Each picture
 * is saved as a JPEG named after the time, coordinates, speed and heading, and is uploaded with
 * the login data when coordinates are known. busy prevents a second takePicture before the
 * previous one returns, and onefoto makes the service stop after the next picture.
 */
package com.evtavik.tracker;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Фото камерой устройства: по запросу (makefoto, onefoto) и каждые RasstUploadImg метров пути.
 */
public class PhotoService2 extends Service implements Camera.PictureCallback {
    App app;
    Handler handler;
    Runnable checkRasst;
    boolean oneFoto;
    boolean busy;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        app.PhotoServiceWorking = true;
        startForeground(2, MyService.notification(this, "Фото по пути"));
        try {
            app.camera = Camera.open(app.curCamera);
            // The camera needs a preview target before it can take pictures; a SurfaceTexture
            // without a view provides one off screen.
            app.camera.setPreviewTexture(new SurfaceTexture(0));
            app.camera.startPreview();
        } catch (Exception e) {
            // Any failure, such as a busy camera or missing permission, stops the service;
            // returning early leaves handler null, which onDestroy checks.
            stopSelf();
            return;
        }
        handler = new Handler();
        checkRasst = new Runnable() {
            @Override
            public void run() {
                // curTime 0 means there has been no fix yet. With RasstUploadImg 500, a move of
                // 520 m from PhotoLat/PhotoLon triggers a shot; those coordinates move only when a
                // photo is uploaded.
                if (app.curTime > 0 && Utils.countDistance(app.PhotoLat, app.PhotoLon, app.curLat, app.curLon) >= app.set.RasstUploadImg)
                    takePhoto();
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(checkRasst, 5000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // |= keeps a one-shot request even when a later intent lacks the extra; nothing here
            // clears it.
            oneFoto |= intent.getBooleanExtra("onefoto", false);
            if (intent.getBooleanExtra("makefoto", false))
                takePhoto();
        }
        return START_STICKY;
    }

    void takePhoto() {
        // Ignored while a picture is pending or when the camera did not open.
        if (busy || app.camera == null)
            return;
        busy = true;
        // The preview stops after takePicture, so onPictureTaken restarts it.
        app.camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Cleared first, so a new shot is possible even if saving fails.
        busy = false;
        // The name has the form Photo_yyyyMMddHHmmss_lat_lon_45kmh_270grad: speed from m/s times
        // 3.6 and heading, both rounded to whole numbers.
        String name = "Photo_" + (new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) + "_" + app.curLat + "_" + app.curLon + "_" + Math.round(app.curSpeed * 3.6) + "kmh_" + Math.round(app.curAzimut) + "grad";
        File dir = Utils.getDir(app);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A curTime below 10 counts as no coordinates yet. The file is kept but not uploaded, and
        // PhotoLat/PhotoLon stay as they were.
        if (app.curTime < 10)
            Toast.makeText(this, "Координаты еще не определены. Фото сохранено, но не отправлено", Toast.LENGTH_LONG).show();
        else {
            app.PhotoLat = app.curLat;
            app.PhotoLon = app.curLon;
            // UploadPhoto receives the image as Base64 text followed by the name, login, password,
            // lon, lat and time, all as strings in this order.
            new UploadPhoto(app).execute(Base64.encodeToString(data, Base64.DEFAULT), name, app.set.Login, app.set.Password,
                    String.valueOf(app.curLon), String.valueOf(app.curLat), String.valueOf(app.curTime));
        }
        try {
            // A failure to restart the preview is ignored.
            camera.startPreview();
        } catch (RuntimeException ignored) {
        }
        // Stops only after a picture, so a onefoto start without makefoto waits for a distance
        // shot or a requested one.
        if (oneFoto)
            stopSelf();
    }

    @Override
    public void onDestroy() {
        if (handler != null)
            handler.removeCallbacks(checkRasst);
        if (app.camera != null) {
            // Releases the camera held in app.camera and sets the field to null so other code sees
            // no open camera.
            app.camera.release();
            app.camera = null;
        }
        app.PhotoServiceWorking = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
