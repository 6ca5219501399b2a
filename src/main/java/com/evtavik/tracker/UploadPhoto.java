/*
 * Runs on a background thread. The photo is decoded and sent through SocketClient. Its copy in
 * PhotoDir/unload is deleted on success or written on failure. onPostExecute runs back on the main
 * thread and adds a failed name to app.FotoNotSend for a later attempt.
 */
package com.evtavik.tracker;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Отправка фото на сервер через сокет.
 * Параметры: изображение в Base64, имя, логин, пароль, долгота, широта, время.
 * Неотправленное фото остается в PhotoDir/unload и отправляется позже.
 */
public class UploadPhoto extends AsyncTask<String, Void, Boolean> {
    App app;
    String name;

    UploadPhoto(App app) {
        this.app = app;
    }

    @Override
    protected Boolean doInBackground(String... p) {
        name = p[1];
        byte[] image = Base64.decode(p[0], Base64.DEFAULT);
        boolean sent = false;
        SocketClient sc = new SocketClient(app);
        if (sc.open()) {
            sent = sc.sendFoto(name, image, Long.parseLong(p[6]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
            sc.close();
        }
        File unload = new File(app.set.PhotoDir + File.separator + "unload", name + ".jpg");
        if (sent) {
            unload.delete();
        } else if (!unload.exists()) {
            unload.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(unload)) {
                out.write(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (!sent)
            app.FotoNotSend.add(name);
    }
}
