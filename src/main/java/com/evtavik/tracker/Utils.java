/*
 * Static helpers shared across the app: reading streams with optional gzip, distance and bearing
 * math on degree coordinates, text cleanup for speech, and power and volume queries through system
 * services.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Общие функции: файлы, потоки, расстояния и азимуты, подготовка текста для озвучки.
 */
public class Utils {
    /**
     * The radius is in metres, so countDistance returns metres.
     */
    static final double EARTH_RADIUS = 6372795;

    //папка фотографий
    static File getDir(App app) {
        return new File(app.set.PhotoDir);
    }

    static String convertStreamToString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop stops when read returns -1 at end of stream. Bytes are decoded with the charset
        // only after the whole stream is buffered, so a multibyte character split across two reads
        // stays intact.
        while ((n = is.read(buf)) > 0)
            bao.write(buf, 0, n);
        return bao.toString(charset);
    }

    static String uncompressInputStream(InputStream is, String charset) throws IOException {
        return convertStreamToString(new GZIPInputStream(is), charset);
    }

    //расстояние в метрах между двумя точками на сфере
    static double countDistance(double lat1, double lon1, double lat2, double lon2) {
        double fi1 = Math.toRadians(lat1), fi2 = Math.toRadians(lat2);
        double dfi = fi2 - fi1, dl = Math.toRadians(lon2 - lon1);
        // Haversine formula, where a is the squared half-chord. Two points 0.001 degrees of
        // latitude apart give a tiny a and a result of about 111 metres.
        double a = Math.sin(dfi / 2) * Math.sin(dfi / 2) + Math.cos(fi1) * Math.cos(fi2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //азимут 0..360 из первой точки на вторую
    static double CountAzimut(double lat1, double lon1, double lat2, double lon2) {
        double fi1 = Math.toRadians(lat1), fi2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(fi2);
        double x = Math.cos(fi1) * Math.sin(fi2) - Math.sin(fi1) * Math.cos(fi2) * Math.cos(dl);
        double az = Math.toDegrees(Math.atan2(y, x));
        // atan2 returns -180..180, so negative results are shifted: a bearing of -90 becomes 270
        // (west).
        return az < 0 ? az + 360 : az;
    }

    //разница углов a - b в градусах по короткой дуге, -180..180
    static double angleDiff(double a, double b) {
        // Adding 540 before the second modulo keeps the value positive despite Java's sign-keeping
        // %. For a = 10 and b = 350: (-340 + 540) % 360 - 180 = 20.
        return ((a - b) % 360 + 540) % 360 - 180;
    }

    //сторона света словом
    static String ChastSveta(double az) {
        String[] names = {"север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад"};
        // The angle is wrapped into 0..360 and rounded to the nearest 45-degree sector, and % 8
        // turns 360 back into north. For example, 350 gives round(7.78) = 8, which becomes 0.
        return names[(int) Math.round(((az % 360) + 360) % 360 / 45.0) % 8];
    }

    //убрать символы, которые не надо читать вслух
    static String ClearSymbol(String s) {
        return s.replaceAll("[^\\p{L}\\p{N}\\s.,:;!?()-]", "");
    }

    static double round(double value, int digits) {
        double k = Math.pow(10, digits);
        return Math.round(value * k) / k;
    }

    static boolean displayOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

    //громкость музыкального потока на максимум
    static void maxVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
}
