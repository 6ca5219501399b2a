/*
 * Keeps a downloaded speed camera SQLite database in the app's data directory and feeds its
 * contents into App state. The constructor chooses between a first download and a version check.
 * checkVersionDb compares the server version with app.set.speedcamVer and, when needed, starts
 * LoadSpeedDb, which unpacks a zip over the database file. The static loaded flag is shared by
 * every task and gates both readers. CountSpeedCamStat fills app.StatStringSpeedcam from the stat
 * table, and loadSpeedCam2Mem fills app.speedCamPoints with cameras near the last GPS fix.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBspeedcam extends SQLiteOpenHelper {

    public static final String  DATABASE_NAME = "speedcam.db";
    private static final int DATABASE_VERSION = 1;

    private App app;
    private String dir = "";

    /**
     * Static, so all instances and background tasks see one value; it is cleared while a new file
     * is being fetched and afterwards set from whether the file exists.
     */
    private static boolean loaded = false;


    DBspeedcam(Context context, App app)
    {
        // The helper opens the absolute path in DataDir rather than the default database folder,
        // which is the same file LoadSpeedDb writes.
        super(context, app.set.DataDir + "/" + DATABASE_NAME, null, DATABASE_VERSION);
        this.app = app;
        this.dir = app.set.DataDir;
        // 0: database is being downloaded for the first time, 1: database already exists
        if (!new File(dir, DATABASE_NAME).exists())
            {
                // With the default serial executor, LoadSpeedDb runs first and gets no version
                // argument, so it stores no version itself; mode 0 of checkVersionDb then records
                // the server version and counts stats.
                new LoadSpeedDb().execute();
                new checkVersionDb().execute(0);
            }
            else
            {
                loaded = true;
                // Mode 1 downloads again only when the server reports a higher version than the
                // stored one.
                new checkVersionDb().execute(1);
            }

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(File base, File f) throws IOException
    {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from matching: base /d/data
        // becomes /d/data/, which /d/data2/x does not start with.
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * onCreate and onUpgrade do nothing; the tables queried here come from the downloaded file,
     * not from SQL run by this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    void CountSpeedCamStat()
    {

        // Returns at once while no database is present or while a download has cleared the flag.
        if (!loaded) return;
        try {
            Cursor c = getReadableDatabase().rawQuery("select * from stat", null);
            // If the stat table has no column n, the earlier text in StatStringSpeedcam is kept.
            if (c.getColumnIndex("n")>=0) {
                c.moveToFirst();
                app.StatStringSpeedcam="";
                while (!c.isAfterLast()) {
                    String n = c.getString(c.getColumnIndex("n"));
                    int cnt = c.getInt(c.getColumnIndex("c"));
                    // Each row adds one line, the name n followed by the count c, so the rows
                    // ("A", 12) and ("B", 3) give two lines.
                    app.StatStringSpeedcam = app.StatStringSpeedcam + String.format(Locale.US,"%s %d точек.\n",n,cnt);
                    c.moveToNext();
                }
            }
            c.close();
        }
        catch (Exception e){
            // Any failure, such as a missing table, zeroes the stored version; the next mode 1
            // check then treats any positive server version as newer and downloads again.
            app.set.speedcamVer=0L;
            app.set.updatespeedcamVer();
            loaded = false;
        }

    }

    void loadSpeedCam2Mem()
    {
        if (!loaded) return;
        new loadSpeedCam2MemAsync().execute();

    }

    private class loadSpeedCam2MemAsync extends AsyncTask<Void, Void,Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            // A latitude of exactly 0.0 is taken to mean there is no fix yet, and nothing is
            // loaded.
            if (app.curLatGPS==0.0) return null;
            try
            {
                // Selects a box reaching 0.05 degrees each way around the fix, matching x against
                // longitude and y against latitude; at latitude 55.75 it keeps y from 55.70 to
                // 55.80.
                Cursor c = getReadableDatabase().rawQuery("select * from speedcam where x between ? and ? and y between ? and ?", new String[]{String.valueOf(app.curLonGPS - 0.05), String.valueOf(app.curLonGPS + 0.05), String.valueOf(app.curLatGPS - 0.05), String.valueOf(app.curLatGPS + 0.05)});
                //список отдается App только заполненным: findSpeedCam читает его из другого потока
                ArrayList<SpeedCamPoint> points = new ArrayList<>();
                c.moveToFirst();
                while (!c.isAfterLast())
                {
                    SpeedCamPoint p = new SpeedCamPoint(0L,c.getLong(c.getColumnIndex("idx")),c.getDouble(c.getColumnIndex("x")),c.getDouble(c.getColumnIndex("y")),c.getInt(c.getColumnIndex("type")),c.getInt(c.getColumnIndex("speed")),c.getInt(c.getColumnIndex("dirtype")),c.getInt(c.getColumnIndex("direction")),c.getInt(c.getColumnIndex("distance")),c.getInt(c.getColumnIndex("angle")),c.getString(c.getColumnIndex("note")),c.getInt(c.getColumnIndex("source")));
                    points.add(p);
                    c.moveToNext();
                }
                c.close();
                app.speedCamPoints = points;

            }
            catch (Exception e)
            {
                // On failure the previous app.speedCamPoints stay in place.
                Log.d("Tracker",e.getLocalizedMessage());
            }


            return null;
        }
    }

    class checkVersionDb extends AsyncTask <Integer,Void, Void>
    {
        /**
         * ver starts as "0" and the response bytes are appended to it, so a body of 42 gives
         * "042", which parses to 42.
         */
        String ver = "0";
        int i = 0;
        @Override
        protected Void doInBackground(Integer... params)
        {
            // 0 means no database existed at start, and 1 means one did.
            i = params[0];
            try {
                URL versionurl = new URL("http://updates.example/speedcam/speedcam.zip.ver");
                HttpURLConnection urlConnection = (HttpURLConnection) versionurl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                InputStream is = urlConnection.getInputStream();
                // The body is read in chunks of up to 10 bytes, and each byte is taken as one
                // character.
                byte[] buffer = new byte[10];
                int len1 = 0;

                while( (len1 = is.read(buffer)) > 0 )
                {
                    for (int j = 0; j < len1; j++)
                    {
                        ver += (char) buffer[j];
                    }
                }
                is.close();
            }
            catch (MalformedURLException e) { e.printStackTrace(); ver = "0";}
            catch (IOException e) { e.printStackTrace(); ver = "0";}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            long v = 0;
            // Text that is not a plain number, or a failed request, leaves v at 0.
            try {v = Long.parseLong(ver); } catch (Exception e){}

            if (i==0)
            {
                // In mode 0 the fetched version is stored as the current one and saved through
                // updatespeedcamVer.
                app.set.speedcamVer = v;
                new CountSpeedCamStatAsync().execute();
                app.set.updatespeedcamVer();
            }
            else if ((i==1)&&(app.set.speedcamVer<v))
            {
                // Clearing the flag makes CountSpeedCamStat and loadSpeedCam2Mem return early
                // until LoadSpeedDb sets it again.
                loaded = false;
                //новая версия запоминается, только когда база загружена
                new LoadSpeedDb().execute(String.valueOf(v));
            }
            else if ((i==1)&&(app.set.speedcamVer>=v))
            {
                new CountSpeedCamStatAsync().execute();

            }
        }
    }

    class CountSpeedCamStatAsync extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... voids) {
            CountSpeedCamStat();
            return null;
        }
    }


    class LoadSpeedDb extends AsyncTask<String, Void,Void>
    {
        String result= "";

        @Override
        protected Void doInBackground(String... params)
        {
            if (!app.isOnlineWIFI())
            {
                //без WiFi остается прежняя база, если она есть
                loaded = new File(dir, DATABASE_NAME).exists();
                return null;
            }
            try
            {
                URL url = new URL("http://updates.example/speedcam/speedcam.zip");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                int BUFFER = 1024;
                InputStream is = urlConnection.getInputStream();
                byte[] buf = new byte[BUFFER];
                ZipInputStream in = new ZipInputStream(is);
                ZipEntry entry;
                // Base directory for the containment check on every entry name.
                File base = new File(dir, "");
                while ((entry = in.getNextEntry()) != null)
                {
                    // Unpack into a temporary file first, then rename it into place
                    File target = new File(dir, entry.getName());
                    File f = new File(dir, entry.getName()+".download");
                    // Entries whose target or temporary file would resolve outside dir are skipped
                    // without being read.
                    if (!isInsideDir(base, target) || !isInsideDir(base, f)) continue;
                    int count;
                    FileOutputStream fos = new FileOutputStream(f);
                    // ZipInputStream.read returns data of the current entry only, so this loop
                    // stops at the end of that entry.
                    while ((count = in.read(buf)) > 0)
                    {
                        fos.write(buf, 0, count);
                    }
                    fos.close();
                    // The target is replaced only after the entry has been written in full, so the
                    // target file is never seen partly written.
                    f.renameTo(target);
                }
                in.close();
                is.close();
                // Only a mode 1 update passes a version, and it is saved only after every entry
                // has been unpacked without an IOException.
                if (params.length > 0)
                {
                    app.set.speedcamVer = Long.parseLong(params[0]);
                    app.set.updatespeedcamVer();
                }

            }
            catch (MalformedURLException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }

            //база есть только если файл на месте: после сбоя загрузки остается прежняя
            loaded = new File(dir, DATABASE_NAME).exists();
            // Stats are counted here on the worker thread and counted again by onPostExecute.
            CountSpeedCamStat();
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute also runs after the no-WiFi early return, so stats are counted in that
            // case too.
            new CountSpeedCamStatAsync().execute();
        }
    }
}
