/*
 * Holds all app settings as fields and loads them from the private "settings" preferences file.
 * ReadSettings fills every field from storage or a default. SaveIfChanged writes the general
 * settings back only when changed is true; nothing in this class sets it, so code that edits a
 * field must. Login data, the speed camera version and the button window position are stored
 * immediately by their own methods instead.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Настройки приложения, хранятся в SharedPreferences.
 */
public class Settings {
    /**
     * Used only to reach the preferences and the files directory.
     */
    App app;

    String DataDir;             //папка баз данных
    String PhotoDir;            //папка фотографий
    int GPSPeriod;              //период GPS, сек
    int LBSPeriod;              //период LBS, сек
    int PeriodSend;             //период отправки на сервер, сек
    int RasstUploadImg;         //расстояние между фото, метры
    int SpeakProbegRasst;       //говорить пробег каждые, метры
    int SpeakNearPeriod;        //места рядом каждые, сек
    int CountNearPlaces;        //сколько мест рядом
    int PeriodPodskazokCruiseControl; //подсказки круиз-контроля, сек
    boolean GPS, LBS, SendServer, DisableSleep, ArcTrkEnable, ArcTrkIfNotSend, useCruiseControl;
    boolean TTSenable, maxVolumeOnSpeech, sayNoGpsService, SpeakProbeg, SpeakNear;
    boolean UseSpeedcam, SpeedCamOnlyFront, SpeedCamSpeedLimit;
    boolean AutoStartService, AutoStartHeadset, changeVolume, restartWifi, showButtonStart, Logged;
    long id;
    long speedcamVer;
    String Login, Password, secret;
    float ButtonsWindowX, ButtonsWindowY;

    /**
     * ReadSettings and SaveIfChanged set it to true; nothing in this class clears it.
     */
    boolean Updated;            //настройки надо отослать на сервер
    boolean changed;            //настройки изменены и не сохранены

    Settings(App a) {
        app = a;
    }

    /**
     * Fetched from the application on every call, so this class keeps no SharedPreferences
     * instance.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    void ReadSettings() {
        SharedPreferences p = prefs();
        // Both default directories sit under the app's private files directory; photos default to
        // a "photo" subfolder there.
        DataDir = p.getString("DataDir", app.getFilesDir().getPath());
        PhotoDir = p.getString("PhotoDir", new File(app.getFilesDir(), "photo").getPath());
        // Defaults are GPS every 30 s, network every 60 s, sending every 120 s, a photo every 500
        // m, mileage every 1000 m, nearby places every 300 s, 5 places and cruise hints every 60
        // s.
        GPSPeriod = p.getInt("GPSPeriod", 30);
        LBSPeriod = p.getInt("LBSPeriod", 60);
        PeriodSend = p.getInt("PeriodSend", 120);
        RasstUploadImg = p.getInt("RasstUploadImg", 500);
        SpeakProbegRasst = p.getInt("SpeakProbegRasst", 1000);
        SpeakNearPeriod = p.getInt("SpeakNearPeriod", 300);
        CountNearPlaces = p.getInt("CountNearPlaces", 5);
        PeriodPodskazokCruiseControl = p.getInt("PeriodPodskazokCruiseControl", 60);
        GPS = p.getBoolean("GPS", true);
        LBS = p.getBoolean("LBS", true);
        SendServer = p.getBoolean("SendServer", true);
        DisableSleep = p.getBoolean("DisableSleep", false);
        ArcTrkEnable = p.getBoolean("ArcTrkEnable", true);
        ArcTrkIfNotSend = p.getBoolean("ArcTrkIfNotSend", false);
        useCruiseControl = p.getBoolean("useCruiseControl", false);
        TTSenable = p.getBoolean("TTSenable", true);
        maxVolumeOnSpeech = p.getBoolean("maxVolumeOnSpeech", false);
        sayNoGpsService = p.getBoolean("sayNoGpsService", true);
        SpeakProbeg = p.getBoolean("SpeakProbeg", false);
        SpeakNear = p.getBoolean("SpeakNear", false);
        UseSpeedcam = p.getBoolean("UseSpeedcam", true);
        SpeedCamOnlyFront = p.getBoolean("SpeedCamOnlyFront", false);
        SpeedCamSpeedLimit = p.getBoolean("SpeedCamSpeedLimit", false);
        AutoStartService = p.getBoolean("AutoStartService", false);
        AutoStartHeadset = p.getBoolean("AutoStartHeadset", false);
        changeVolume = p.getBoolean("changeVolume", false);
        restartWifi = p.getBoolean("restartWifi", false);
        showButtonStart = p.getBoolean("showButtonStart", true);
        // Logged, id, Login, Password and secret are written only by updateLoginPasswordId;
        // SaveIfChanged does not store them.
        Logged = p.getBoolean("Logged", false);
        id = p.getLong("id", 0);
        // 0 when no speed camera version has been stored yet.
        speedcamVer = p.getLong("speedcamVer", 0);
        Login = p.getString("Login", "");
        Password = p.getString("Password", "");
        secret = p.getString("secret", "");
        ButtonsWindowX = p.getFloat("ButtonsWindowX", 0);
        ButtonsWindowY = p.getFloat("ButtonsWindowY", 0);
        //при каждом старте настройки отсылаются на сервер
        Updated = true;
        // Fields just read match storage, so nothing is pending to save.
        changed = false;
    }

    //сохранить все настройки, если они изменены, и отослать их на сервер
    void SaveIfChanged() {
        if (!changed)
            return;
        // Writes every general field; login data, speedcamVer and the window position are left
        // out, since their own methods store them.
        prefs().edit()
                .putString("DataDir", DataDir).putString("PhotoDir", PhotoDir)
                .putInt("GPSPeriod", GPSPeriod).putInt("LBSPeriod", LBSPeriod).putInt("PeriodSend", PeriodSend)
                .putInt("RasstUploadImg", RasstUploadImg).putInt("SpeakProbegRasst", SpeakProbegRasst)
                .putInt("SpeakNearPeriod", SpeakNearPeriod).putInt("CountNearPlaces", CountNearPlaces)
                .putInt("PeriodPodskazokCruiseControl", PeriodPodskazokCruiseControl)
                .putBoolean("GPS", GPS).putBoolean("LBS", LBS).putBoolean("SendServer", SendServer)
                .putBoolean("DisableSleep", DisableSleep).putBoolean("ArcTrkEnable", ArcTrkEnable)
                .putBoolean("ArcTrkIfNotSend", ArcTrkIfNotSend).putBoolean("useCruiseControl", useCruiseControl)
                .putBoolean("TTSenable", TTSenable).putBoolean("maxVolumeOnSpeech", maxVolumeOnSpeech)
                .putBoolean("sayNoGpsService", sayNoGpsService).putBoolean("SpeakProbeg", SpeakProbeg)
                .putBoolean("SpeakNear", SpeakNear).putBoolean("UseSpeedcam", UseSpeedcam)
                .putBoolean("SpeedCamOnlyFront", SpeedCamOnlyFront).putBoolean("SpeedCamSpeedLimit", SpeedCamSpeedLimit)
                .putBoolean("AutoStartService", AutoStartService).putBoolean("AutoStartHeadset", AutoStartHeadset)
                .putBoolean("changeVolume", changeVolume).putBoolean("restartWifi", restartWifi)
                .putBoolean("showButtonStart", showButtonStart)
                .apply();
        // Updated is set so the new values get sent; apply writes in the background, but the
        // fields already hold the values in memory.
        changed = false;
        Updated = true;
    }

    /**
     * Called after a successful login or registration; stores all five values in one edit and sets
     * Logged, which lets MainActivity load links.
     */
    void updateLoginPasswordId(String login, String password, long id, String secret) {
        Login = login;
        Password = password;
        this.id = id;
        this.secret = secret;
        Logged = true;
        prefs().edit().putString("Login", login).putString("Password", password).putLong("id", id)
                .putString("secret", secret).putBoolean("Logged", true).apply();
    }

    void updatespeedcamVer() {
        // Stores the current field, so callers assign speedcamVer before calling.
        prefs().edit().putLong("speedcamVer", speedcamVer).apply();
    }

    void updateButtonsWindow() {
        // Stores the current fields, so callers assign the position before calling.
        prefs().edit().putFloat("ButtonsWindowX", ButtonsWindowX).putFloat("ButtonsWindowY", ButtonsWindowY).apply();
    }

    //позиция значения в массиве для SeekBar
    int getProgress(int value, int[] arr) {
        // Returns the first index whose element is at least value, so arr must be ascending. For
        // {10, 30, 60}, value 30 gives 1, 45 gives 2, 5 gives 0, and 100 falls through to the last
        // index, 2; an empty array gives -1.
        for (int i = 0; i < arr.length; i++)
            if (arr[i] >= value)
                return i;
        return arr.length - 1;
    }
}
