/*
 * Subscribes to GPS and network location updates according to settings and feeds each fix into
 * App: mileage (GPS fixes only), the current position, the stored track and the speed camera
 * check. The static worked flag is true between onCreate and onDestroy. camLat/camLon hold the
 * position where the camera list was last loaded, so it is reloaded only after moving more than
 * 2000 m from there. In alarm mode the service stops after its first fix.
 */
package com.evtavik.tracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Получает координаты от GPS и сети и передает их в App.
 * В режиме будильника останавливается после первого фикса.
 */
public class GPSService extends Service implements LocationListener {
    static boolean worked = false;
    static double camLat, camLon;   //где последний раз загружали камеры
    App app;
    LocationManager lm;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        worked = true;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (app.set.GPS) {
                // A minimum distance of 0 means updates are paced by time alone; a GPSPeriod of 30
                // gives 30000 ms.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, app.set.GPSPeriod * 1000L, 0, this);
                if (app.set.sayNoGpsService && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    app.speak("GPS выключен");
            }
            if (app.set.LBS)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, app.set.LBSPeriod * 1000L, 0, this);
        } catch (SecurityException e) {
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Any provider other than GPS, including passive, is labelled LBS.
        String type = LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ? "GPS" : "LBS";
        if (type.equals("GPS"))
            app.ProcessProbeg(loc);
        app.updateCurGPS(loc, type);
        app.add2arr(loc, type);
        app.findSpeedCam();
        //загруженный список держит SayTime камер: заново только в 2 км от прошлой загрузки
        if (app.dBspeedcam != null && (app.speedCamPoints == null || Utils.countDistance(camLat, camLon, app.curLatGPS, app.curLonGPS) > 2000)) {
            // The reference point moves to the current GPS position before loading, so the next
            // 2000 m are measured from here.
            camLat = app.curLatGPS;
            camLon = app.curLonGPS;
            app.dBspeedcam.loadSpeedCam2Mem();
        }
        // In alarm mode one fix is all this run takes; stopping removes the updates in onDestroy.
        if (app.workingWithAlarm())
            stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        lm.removeUpdates(this);
        worked = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
