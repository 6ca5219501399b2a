/*
 * Holds the app-wide state of a location tracker and runs its background work. Location fixes come
 * in through updateCurGPS, ProcessProbeg and add2arr, which fill the current-position fields, the
 * mileage counter and the TrkPoints queue. A self-rescheduling Handler timer, started in onCreate,
 * tops that queue up from the local track table, uploads one queued photo and runs SendThread.
 * SendThread pushes points, own logbook entries, status and settings over a SocketClient, then
 * marks the sent rows in the database. Side tasks look up nearby users and nearby places over HTTP
 * and speak the results, and findSpeedCam announces speed cameras ahead. Other components reach
 * the shared state through the instance field.
 */
package com.evtavik.tracker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Set to this in onCreate. Inner tasks and helpers read settings and lists through it, so it
     * must be assigned before anything constructs SocketClient or DBHelp with it.
     */
    App instance;

    final String mapiaAPI_KEY = "YOUR_WIKIMAPIA_API_KEY";
    NotificationManager nm;
    public int IdNotif;
    /**
     * Base names, without ".jpg", of photos waiting in the "unload" folder under set.PhotoDir.
     * findUnloadFotos fills the list and Upload1Foto takes one entry at a time from the front.
     */
    ArrayList<String> FotoNotSend;

    /**
     * Last fix whose type was "GPS". It stays 0 until such a fix arrives, and ProcessProbeg and
     * findSpeedCam treat a latitude of 0 as no fix yet.
     */
    public long curTimeGPS;
    public double curLatGPS;
    public double curLonGPS;

    public long      curTime       ;   //время фикса координат
    public double    PhotoLat      ;   //координаты  последней отснятой фотки
    public double    PhotoLon      ;
    public double    curSpeed      ;   //скорость
    public String    curType       ;   //откуда паришли координаты, если он равен 'никуда' значит координаты не пришли ниоткуда
    public double    curLat        ;   //координаты пользователя
    public double    curLon        ;
    public double    curAlt        ;   //высота над уровнем моря
    public double    curAccuracy   ;   //точность
    public double    curAzimut     ;   //напровление движения - азимут
    public double    curAzimutOnSpeed ;   //напровление движения по линии скорости - азимут
    /**
     * onCreate sets this to one millisecond after the epoch, so the first SendThread never skips
     * on the one-hour idle rule.
     */
    public Date      LastSend      ;   //последняя отправка данных на сервер
    String    IDENT_NUM     ="";    //идентификатор
    short     ver           ;   //версия
    /**
     * Metres added up by ProcessProbeg. SendThread compares it with SaidProbeg and
     * set.SpeakProbegRasst to decide when to announce it.
     */
    public double    Probeg        ;   //пробег
    public double    SaidProbeg    ;   //напоминание о пробеге сказано
    String    tz_id         ;   //TimeZoneId
    /**
     * Milliseconds between the default time zone and UTC at start time, including any daylight
     * saving in effect at that moment.
     */
    long tz_offset         ;   //Offset по отношению к UTC

    Camera camera;
    float aspectPhoto;
    public int curCamera;

    /**
     * Queue of points to upload. add2arr and sendTrkFromArc append to it, and SendThread drains it
     * on a background thread. Every structural change is made inside synchronized on the list
     * itself, and SendThread sends from a copy.
     */
    ArrayList<TrkPoint> TrkPoints;
    /**
     * SendThread.onPreExecute clears this list when set.SendServer is off. Entries flagged sent
     * are removed after each exchange.
     */
    ArrayList<MsgOut>   MsgOuts     ;   //расшаренные сообщения для отправки
    /**
     * Own logbook entries to upload. SendThread walks the list from the end and removes an entry
     * once its sent flag is set, so unsent entries stay for the next run.
     */
    ArrayList<MsgLB>    msgLogBook2Load;//собственные сообщения для отправки
    boolean             LogBookUpdated;   //признак того что данные обновились
    JSONArray           msgsOtvet;
    ArrayList<Link>     linkList;
    ArrayList<SpeedCamPoint> speedCamPoints;
    ArrayList<Msg>    msgLogBook;

    //настройки приложения
    Settings set;

    //text-to-speech
    TTS tts;

    //DB
    DBspeedcam dBspeedcam;
    /**
     * Null until openDb succeeds, and null again while moveDB copies the file. Callers check for
     * null before using it.
     */
    DBHelp    dbHelper    ;

    /**
     * Cached by getIpServer after the first successful lookup.
     */
    InetAddress ipAddress;

    /**
     * Constants for work with Link Table
     */
    final int LINK_ADD = 1;
    final int LINK_REMOVE = 2;
    final int LINK_UPDATE = 3;

    /**
     * Kept so that setUpAlarm and stopAlarm can cancel the previously scheduled wakeup before a
     * new one is set.
     */
    PendingIntent alarmPendingIntent;
    final int MAKE_FOTO = 4;
    final int MAKE_FOTO_START_PHOTO = 6;
    final int MAKE_FOTO_START_BUTTON = 7;
    final int MAKE_FOTO_START_BUTTON_PHOTO = 8;

    int   rotation ;
    Pits  pitList;
    /**
     * Replaced on every startTimer call. The timer is a chain of one-shot posts, not a repeating
     * task.
     */
    Handler sendHandler ;

    public int countTrkArc;
    /**
     * Number of track-table rows with sent = 0. openDb reads it, and SendThread decrements it for
     * each row it marks sent. startTimer and sendTrkFromArc use it to decide how hard to drain the
     * archive.
     */
    public int countTrkArcNotSent;

    public boolean canAutofocus;

    public static final String TAG = "Evtavik";

    public static final String CHANNEL_ID = "1350014";

    final int mySYSTEM_ALERT_WINDOW = 9;//intent id for permission
    public boolean ServiceWorking  = false;
    public boolean PhotoServiceWorking  = false;
    public boolean InfoServiceWorking  = false;
    /**
     * While true, setUpAlarm schedules nothing when the display is off.
     */
    public boolean dozeMode = false;
    /**
     * Last status line. onCreate sets it, and the nearest-user and nearest-place tasks overwrite
     * it.
     */
    public String  StatString;
    public String  colorBackground  = "0xfff";


    /**
     * Runs one exchange without rescheduling. Passing false stops SendThread from calling
     * startTimer, so this never starts a second timer chain beside the one from onCreate.
     */
    public void ExchangeWithServer()
    {
        new SendThread().execute(false);
    }



    /**
     * Asks the server for the positions of group members and finds the closest one other than this
     * user. It then builds and speaks a sentence giving that member's distance, compass direction
     * and the age of the position.
     */
    class WhoNearest  extends AsyncTask<String, Void, Void> {
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            result = "";
        }

        @Override
        protected Void doInBackground(String... paths) {
            // The request has no body; only the query string selects the group.
            HttpClient client = new DefaultHttpClient();

            HttpPost post = new HttpPost("http://tracker.example/app/get_around.php?group=1");

            try {
                HttpResponse resp = client.execute(post);
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();

                    // The body is decompressed only when the response declares gzip
                    // Content-Encoding. Otherwise it is read as plain UTF-8 text.
                    if( entity.getContentEncoding()!= null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
                        result = Utils.uncompressInputStream(is,"UTF-8");
                    } else
                        result = Utils.convertStreamToString(is, "UTF-8");
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "execute(request): " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (result == null) {
                return;
            }
            if (result.trim().length() == 0) {
                return;
            }


            try {
                JSONObject jo = null;

                // Each element has "i" as user id, "n" as longitude, "t" as latitude, "tm" as fix
                // time in epoch milliseconds and "l" as the name used in the spoken text.
                JSONArray jsarr  = new JSONArray(result);
                double dist;
                // The start value is larger than any distance on Earth in metres, so the first
                // foreign entry always becomes the minimum.
                double min_dist = 10000000000d;
                int minIdx = -1;
                long id;
                for(int i = 0; i < jsarr.length();i++) {
                    jo = jsarr.getJSONObject(i);
                    id = jo.getLong("i");
                    // Skips the user's own record, matched by set.id.
                    if (id != set.id) {
                        double lon = jo.getDouble("n");
                        double lat = jo.getDouble("t");
                        dist = Utils.countDistance(curLat, curLon, lat, lon);
                        if (dist < min_dist) {
                            min_dist = dist;
                            minIdx = i;
                        }
                    }
                }
                // If the array is empty or holds only this user's record, minIdx is still -1.
                // getJSONObject then throws JSONException, and the catch below returns without
                // touching StatString.
                jo = jsarr.getJSONObject(minIdx);

                double lon = jo.getDouble("n");
                double lat = jo.getDouble("t");

                double az = Utils.CountAzimut(curLat,curLon,lat,lon);
                long tm = System.currentTimeMillis() - jo.getLong("tm");
                String time_str;

                // An age over one hour is given in hours with one decimal, otherwise in whole
                // minutes. For example, tm = 5,400,000 ms gives 1.5 hours, and tm = 1,500,000 ms
                // gives 25 minutes.
                if (tm > 60L * 60L * 1000L) {
                    double hours = tm / (60.0 * 60.0 * 1000L);
                    time_str = String.format("%.1f часа назад",hours);
                } else {
                    double minutes = tm / (60.0 * 1000L);
                    time_str = String.format("%.0f минут назад",minutes);
                }


                StatString = String.format("до %s %.0f метров на %s %s",jo.getString("l"),min_dist,Utils.ChastSveta(az),time_str);


                // Above 5 km the metre text is replaced by kilometres. For example, 7,300 m
                // becomes "7 километров", because %.0f rounds 7.3 to 7.
                if (min_dist > 5000) {
                    StatString = String.format("до %s %.0f километров на %s %s",jo.getString("l"),min_dist/1000.0,Utils.ChastSveta(az),time_str);
                }
                // Cleaning and speaking happen before the azimuth suffix is added, so the azimuth
                // appears in StatString but is never spoken.
                StatString=Utils.ClearSymbol(StatString);
                speak2(StatString);

                StatString = StatString + String.format(" азимут %.0f",az);


            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
                return;
            }

        }

    }

    public void getWhoNearest()
    {
        new WhoNearest().execute();
    }

    /**
     * One exchange with the server. It announces mileage if due, sends queued track points, own
     * logbook entries, status and changed settings, and reads the logbook back. It then records
     * sent points in the local database and prunes the in-memory queues. The Boolean parameter
     * says whether to restart the send timer afterwards.
     */
    class SendThread extends AsyncTask<Boolean, Void, Void> {
        String result;
        PowerManager.WakeLock wl ;
        SocketClient sc;
        DBHelp dbh;
        ArrayList Times;

        boolean startTmr = false;

        boolean checkTime(long time)
        {

            for(int i = 0; i< Times.size();i++)
            {
                JSONObject o = (JSONObject) Times.get(i);
                try {
                if (o.getLong("time") == time)
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock with a 20-second timeout keeps the CPU running during the
            // exchange. onPostExecute releases it if it is still held; otherwise the timeout
            // releases it.
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SendthreadWakeLock");
            if ( !wl.isHeld() )
                wl.acquire(20000);

            // A separate DBHelp for marking rows as sent, so this run does not depend on the
            // shared dbHelper, which moveDB may close and replace.
            dbh = new DBHelp(instance,instance);
            sc = new SocketClient(instance);
            result = "";
            if (!set.SendServer)
            {
                //если посылка по сокетам выключена, то сообщения расшаренные надо затереть
                MsgOuts.clear();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread. The wake lock is released before the timer restarts and
            // before dbHelper.processErrSend2serv runs.
            if ( wl.isHeld() )
                wl.release();

            // Only the timer's own runs pass true, so the startTimer chain continues exactly once
            // per exchange.
            if (startTmr)
                startTimer();

            if (dbHelper != null)
                dbHelper.processErrSend2serv();

            if (result == null) {
                return;
            }
            if (result.trim().length() == 0) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Boolean... params)
        {
            //озвучить пробег если надо
            if ((instance.set.SpeakProbeg))
            {
                //проверка на отправку по расстоянию
                if ((Probeg - SaidProbeg) > set.SpeakProbegRasst)
                {
                    Date dt = new Date();
                    // Locale.US keeps a decimal point in the mileage text whatever the device
                    // locale. Probeg is spoken in kilometres with two decimals.
                    String s = String.format(Locale.US, "Время %d часов %d минут. Пробег %.2f",dt.getHours(), dt.getMinutes(), Probeg / 1000.0);
                    speak(s);
                    SaidProbeg = Probeg;
                }

            }

            // Read after the mileage check and before the early return below, so even a run that
            // sends nothing still honours the reschedule flag in onPostExecute.
            startTmr = params[0];

            //если отправлять нечего и с последней отправки прошло меньше часа, ничего не делать
           long tmDiff = (new Date()).getTime() - LastSend.getTime();
            if ((TrkPoints.size() == 0) && (MsgOuts.size() == 0) &&
                    (msgsOtvet.length() == 0) && (msgLogBook2Load.size() == 0) && (tmDiff < 3600000L))
                return null;


            //сначала треки
            if (sc.open()) {
                LastSend = new Date();


                //отсылается копия списка: точки добавляются в него из главного потока
                ArrayList<TrkPoint> toSend;
                synchronized (TrkPoints) {
                    toSend = new ArrayList<>(TrkPoints);
                }
                // Points whose sent flag is set after this loop are removed from TrkPoints and
                // marked in the database below. Points left unflagged stay queued for the next
                // run.
                for(int i = 0; i < toSend.size();i++)
                {
                    TrkPoint pnt = toSend.get(i);
                    if (!pnt.sent)
                        sc.sendTrk(pnt);
                }


                 //потом собственные записи сохраненные в ленте
                    for (int i = instance.msgLogBook2Load.size() - 1; i >= 0; i--) {
                        MsgLB msg = instance.msgLogBook2Load.get(i);

                        sc.sendLogbook(msg);
                        if (msg.sent)
                            instance.msgLogBook2Load.remove(i);
                    }

                //посылаем статус
                sc.sendStatus();

                //посылаем настройки
                if (set.Updated) {
                    sc.sendSettings();
                    set.Updated = false;
                }

                //читаем Бортовой Журнал
                sc.readLogbook(true);

                sc.close();
            }

            // If the database fails to open, db stays null. The loop below still removes sent
            // points from memory, but it neither updates their rows nor decrements
            // countTrkArcNotSent.
            SQLiteDatabase db = null;
            // отмечаем в базе треки которые были отосланы
            if (dbh != null)
                try {
                    db = dbh.getWritableDatabase();
                    db.beginTransaction();
                } catch (SQLException e) {
                    db = null;
                }

            //точки добавляются из главного потока: список меняется только под блокировкой
            synchronized (TrkPoints) {
                for (int i = TrkPoints.size() - 1; i >= 0; i--) {
                    TrkPoint pnt = TrkPoints.get(i);
                    if (pnt.sent) {
                        if (pnt.saved) {
                            String sql;
                            // Points saved without a known row id (0 or below, as add2arr creates
                            // them) are matched by fix time instead. Sent points never saved are
                            // dropped from the queue with no row update.
                            if (pnt.id <= 0)
                                sql = "update track set sent = 1 where time = " + String.valueOf(pnt.time);
                            else
                                sql = "update track set sent = 1 where id = " + String.valueOf(pnt.id);
                            if (db != null) {
                                db.execSQL(sql);
                                instance.countTrkArcNotSent--;
                            }
                        }
                        TrkPoints.remove(i);
                    }
                }
            }
            // All row updates of one run commit together as a single transaction.
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }

            //удалить отосланные сообщения в движке
            for(int i = MsgOuts.size()-1; i >= 0; i--)
                if (MsgOuts.get(i).sent)
                    MsgOuts.remove(i);

            return null;
        }
    }

    /**
     * Rebuilds the photo upload queue from the "unload" folder. Every regular file there adds its
     * name with ".jpg" removed. A missing folder or a null listing leaves the queue unchanged.
     */
    void findUnloadFotos()
    {
        File dir = new File(set.PhotoDir + File.separator + "unload");
        if (!dir.exists())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File tempFile : files) {
            if (!tempFile.isDirectory()) {
                String filename = tempFile.getName();
                FotoNotSend.add(filename.replace(".jpg",""));
            }

        }
    }

    /**
     * Takes the first queued photo name and parses capture time, symbol and colour from it. It
     * then reads the JPEG from the "unload" folder, Base64-encodes it and hands it to UploadPhoto
     * with the login data. Returns false when the queue is empty or the name does not parse, and
     * true once the upload task has started.
     */
    boolean Upload1Foto() {
        if(FotoNotSend.size() == 0)
            return false;

        // Names look like Photo_<yyyyMMddHHmmss>_<symbol>_<color>_<speed>kmh_<rest>. Group 1 is
        // the timestamp, group 2 the symbol and group 3 the colour. The speed and last groups are
        // not used here.
        Pattern MY_PATTERN = Pattern.compile("Photo_(\\S+)_(\\S+)_(\\S+)_(\\S+)kmh_(\\S+)");

        String filename = FotoNotSend.get(0);
        // The name leaves the queue before any checks, so a name that fails to parse is not tried
        // again in this process. The file stays on disk, and findUnloadFotos lists it again at the
        // next start.
        FotoNotSend.remove(0);

        Matcher m = MY_PATTERN.matcher(filename);
        String symbol="";
        String color="";
        Date dt=new Date();
        // With several matches the last one wins. A timestamp that does not parse makes the method
        // return false.
        while (m.find()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String strd = m.group(1);
            try {
                dt = iso.parse(strd);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

            symbol = m.group(2);
            color = m.group(3);
        }
        if (!symbol.isEmpty() && !color.isEmpty()) {

            // Same folder that findUnloadFotos scans.
            File dir = new File(set.PhotoDir + File.separator + "unload");
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    return false;
            }

            String fn = dir.getPath() + File.separator + filename + ".jpg";
            File f = new File(fn);


            // The buffer is sized from the file length. On a read error the exception is only
            // logged, and the buffer is encoded as it stands.
            int size = (int) f.length();
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

            // Arguments are positional: encoded image, base name, login, password, colour, symbol,
            // and capture time in epoch milliseconds.
            new UploadPhoto(instance).execute(encoded, filename, set.Login, set.Password, color, symbol, String.valueOf(dt.getTime()));
            return true;
        } else
            return false;
    }

    /**
     * Posts a notification for a new message. Tapping it opens MsgActivity with the sender, text,
     * time and message id as extras.
     */
    void sendNotifMsg(String FromUser, Date time, String msg, int mailid)
    {
        Intent notificationIntent = new Intent(this, MsgActivity.class);

        notificationIntent.putExtra("msg", msg);
        notificationIntent.putExtra("user", FromUser);
        notificationIntent.putExtra("time", time.toString());
        notificationIntent.putExtra("id", mailid);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // IdNotif is used as both the PendingIntent request code and the notification id, and is
        // incremented afterwards. Each message therefore gets its own notification, and
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                IdNotif, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("New mail from " + FromUser)
                .setContentText(msg)
                .setSmallIcon(R.drawable.message)
                .setContentIntent(contentIntent);

        Notification n;

        // Before API 16, Notification.Builder has no build(), so the older getNotification() is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.getNotification();
        } else {
            n = builder.build();
        }

        nm.notify(IdNotif, n);


        IdNotif += 1;
    }

    /**
     * Same as sendNotifMsg, but it opens BlankActivity with type 1 and no message id. The
     * notification dismisses itself on tap and plays the default notification sound.
     */
    void sendNotifLogBook(String FromUser, Date time, String msg) {
        Intent notificationIntent = new Intent(this, BlankActivity.class);

        notificationIntent.putExtra("msg", msg);
        notificationIntent.putExtra("user", FromUser);
        notificationIntent.putExtra("type", 1);
        notificationIntent.putExtra("time", time.toString());

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this,
                IdNotif, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("New mail from " + FromUser)
                .setContentText(msg)
                .setSmallIcon(R.drawable.message)
                .setContentIntent(contentIntent);

        Notification n;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.getNotification();
        } else {
            n = builder.build();
        }

        // Auto-cancel and sound are set on the built Notification object, after building, not
        // through the builder.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        nm.notify(IdNotif, n);
        IdNotif += 1;
    }

    /**
     * Opens the track and speed-camera helpers and loads the archive counters. If set.DataDir does
     * not exist yet, it retries itself every minute on a Handler until the folder appears. If the
     * track database cannot be opened there, DataDir is switched to the "evtavik" folder on
     * external storage and one more attempt is made.
     */
    void openDb()
    {
        //если директории из настроек нет, повторить попытку через минуту
        File dir = new File(set.DataDir);
        if (!dir.exists()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDb();
                }
            }, 60 * 1000);
            return;
        }

        dBspeedcam = new DBspeedcam(this,this);
        dbHelper = new DBHelp(this, this);
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            //база не открылась - переходим на директорию на внешнем носителе
            Log.d(App.TAG, e.getLocalizedMessage());
            dbHelper = null;
            // Only the in-memory setting changes here; nothing in this method writes the settings
            // back.
            set.DataDir = Environment.getExternalStorageDirectory().toString() + "/evtavik/";
            dbHelper = new DBHelp(this, this);
            db=null;
            try
            {
                db = dbHelper.getReadableDatabase();
            } catch (Exception e2) {
            }
        }

        // If neither location opens, or a query fails, the counters keep their previous values (0
        // at start). Such failures are ignored.
        if (db != null)
        {
            try {
                Cursor c2 = db.rawQuery("select count(*) c from track", null);
                c2.moveToFirst();
                countTrkArc = c2.getInt(c2.getColumnIndex("c"));
                c2.close();

                c2 = db.rawQuery("select count(*) c from track where sent = 0", null);
                c2.moveToFirst();
                countTrkArcNotSent = c2.getInt(c2.getColumnIndex("c"));
                c2.close();

                db.close();
            }catch (Exception e) {
            }

        }

    }

    /**
     * startRealtimeNanos holds SystemClock.elapsedRealtime() in milliseconds, and startUTCtime
     * holds the UTC wall-clock time taken right after it. add2arr adds elapsed monotonic time to
     * this pair to stamp points.
     */
    long startRealtimeNanos;
    long startUTCtime = 0;

    /**
     * Order matters here. Settings are read before anything uses set, and the lists exist before
     * startTimer and sendTrkFromArc touch them. openDb runs before sendTrkFromArc so
     * countTrkArcNotSent is loaded, and instance is set before SocketClient and DBHelp receive it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

//получить имей - идентификатор
        IDENT_NUM = getIMEI();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.ver = (short) pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        instance = this;
        // Installed right after instance is set, so failures in the rest of startup also go to
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.inContext(getApplicationContext()));

        //разрешаем сетевые запросы в основном потоке
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        startRealtimeNanos = SystemClock.elapsedRealtime();
        startUTCtime = c.getTimeInMillis();

        curLat = 0;    //координаты пользователя
        curLon = 0;
        curLatGPS = 0;    //координаты пользователя по GPS
        curLonGPS = 0;
        curTime = 0;     //время фикса координат
        curTimeGPS = 0;
        curAlt = 0;   //высота над уровнем моря
        PhotoLat = 0;   //координаты последнего снимка
        PhotoLon = 0;
        curType = "none"; //откуда паришли координаты, если он равен 'никуда' значит координаты не пришли ниоткуда
        curSpeed = 0.0f;  //скорость
        curAzimut = 0.0f;  //азимут
        curAzimutOnSpeed = 0.0f;  //азимут по линии скорости

        // One millisecond after the epoch, so the first exchange always sees more than an hour
        // since the last send.
        LastSend = new Date(1);

        curCamera = 0;

        Probeg = 0;    //пробег
        SaidProbeg = 0;

        accel = new accelData();
        accel.clear();


        set = new Settings(this);
        set.ReadSettings();

        //если андроид 6, то вывести сообщение о том что это есть проблема
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatString = getString(R.string.Android6txt);
        } else
            StatString = getString(R.string.WhereSettings);


        //это чтобы сделать разные сообщения разными
        IdNotif = 1;

        canAutofocus = true;

        //инициализация

        TrkPoints = new ArrayList<>();
        MsgOuts = new ArrayList<>();
        msgsOtvet = new JSONArray();
        pitList = new Pits();
        msgLogBook = new ArrayList<Msg>();
        //читаем бортовой журнал
        SocketClient sc = new SocketClient(instance);
        // The socket is opened synchronously during startup, on the thread that runs onCreate.
        if (sc.open()) {
            sc.readLogbook(false);
            sc.close();
        }
        LogBookUpdated = false;

        FotoNotSend = new ArrayList<String>();

        // The queue of unsent photos is rebuilt from disk on every start.
        findUnloadFotos();

        msgLogBook2Load = new ArrayList<>();

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        linkList = new ArrayList<>();

        //open database
        dBspeedcam = null;
        dbHelper = null;
        openDb();

        // The service is started 120,000 ms after onCreate, posted on a Handler.
        if (set.AutoStartService)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSrv();
                }
            }, 1000*120);



        speakStart();

        // Starts the send-timer chain. Within this class, further timer starts come only from the
        // SendThread runs this chain launches.
        startTimer();

        TimeZone tz = TimeZone.getDefault();
        // The offset is taken once at start, so a later zone or daylight-saving change is not
        // reflected until the next start.
        tz_offset = tz.getOffset(System.currentTimeMillis());
        tz_id = tz.getID();


        // Preloads up to 100 unsent archived points into the queue.
        sendTrkFromArc();

        //регистрация получателя системных событий
        addBroadcastFilter();

        // WaitService runs if either headset auto-start or volume change is enabled.
        if ((instance.set.AutoStartHeadset) || (instance.set.changeVolume)) {
            Intent intent = new Intent(this, WaitService.class);
            startService(intent);
        }



        StartProgramTime = System.currentTimeMillis();

    }



    long StartProgramTime;


    /**
     * Registers a receiver in code for battery, screen, headset, reboot and shutdown broadcasts.
     * Battery-changed and screen on/off broadcasts reach only receivers registered this way, not
     * ones declared in the manifest.
     */
    void addBroadcastFilter()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_REBOOT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        PlugInControlReceiver myReceiver = new PlugInControlReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * Переносим базу данных
     * @throws IOException
     */
    public boolean moveDB(String NewPath) throws IOException {
        if (dbHelper == null)
            return true;
        String newDBfile = NewPath + "tutundradb.db";
        // Compared as File objects, so the same path means there is nothing to move.
        if (new File(dbHelper.getDatabaseName()).equals(new File(newDBfile)))
            return  true;
        String OldName = dbHelper.getDatabaseName();

        // The input stream opens before the helper closes. The helper is then closed and set to
        // null, so null-checking callers skip it during the copy.
        InputStream myInput = new FileInputStream( new File( dbHelper.getDatabaseName()) );
        dbHelper.close();
        dbHelper = null;
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(newDBfile);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies 1 KB at a time until read returns 0 or -1.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        File f = new File(OldName);
        f.delete();

        f = new File(OldName+"-journal");
        f.delete();


        // DataDir and changed are updated before the helper is recreated.
        set.DataDir = NewPath;
        set.changed = true;

        //переоткрываем базу данных
        dbHelper = new DBHelp(this,this);


    //-----------------------------------------------------------------------------------------------
        //сохраняем speedcam
        if (dBspeedcam == null)
            return true;
            newDBfile = NewPath + "speedcam.db";
        if (new File(dBspeedcam.getDatabaseName()).equals(new File(newDBfile)))
            return  true;

        OldName = dBspeedcam.getDatabaseName();

        myInput = new FileInputStream( new File( dBspeedcam.getDatabaseName()) );
        dBspeedcam.close();
        dBspeedcam = null;
        //Open the empty db as the output stream
        myOutput = new FileOutputStream(newDBfile);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer2 = new byte[1024];
        int length2;
        while ((length2 = myInput.read(buffer2))>0){
            myOutput.write(buffer2, 0, length2);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        f = new File(OldName);
        f.delete();

        f = new File(OldName+"-journal");
        f.delete();

        dBspeedcam = new DBspeedcam(this,this);

        return true;
    }

    /**
     * Creates the TTS wrapper only when set.TTSenable is on. speak and speak2 check both the
     * setting and a null tts, so turning the setting on later needs another speakStart call.
     */
    void speakStart()
    {
        if (set.TTSenable)
        {
            tts = new TTS(this,this);
        } else {
            tts = null;
        }
    }

    /**
     * Adds the text after any utterance in progress, or starts at once when nothing is playing, so
     * mileage and camera announcements do not cut each other off.
     */
    public void speak(String speech)
    {

        if (!instance.set.TTSenable)
            return;

        //если озвучка не включена ничего не делать
        if (instance.tts == null) {
            return;
        }

        if (tts.isSpeaking()) {
            tts.speak(speech,TextToSpeech.QUEUE_ADD);
        } else {
            tts.speak(speech,TextToSpeech.QUEUE_FLUSH);
        }
    }

    /**
     * Always flushes, interrupting whatever is being spoken. The nearest-user and nearest-place
     * answers use this.
     */
    public void speak2(String speech)
    {

        if (!instance.set.TTSenable)
            return;

        //если говорить не включено то просто выходим и молчим
        if (instance.tts == null) {
            return;
        }

            tts.speak(speech,TextToSpeech.QUEUE_FLUSH);
    }


    /**
     * Counts a network as online while it is still connecting, not only once fully connected.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Switches Wi-Fi off and on again only if it is already enabled; a disabled radio is left
     * alone.
     */
    public void restartWIFI()
    {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) return;
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Reports only that Wi-Fi is switched on, not that it has a connection.
     */
    public boolean isOnlineWIFI() {

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        return (wifiManager.isWifiEnabled() && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED));
    }

    /**
     * True only when mobile data is in DATA_CONNECTED.
     */
    public boolean isOnlineGPRS() {

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDataState() == TelephonyManager.DATA_CONNECTED;
}


    /**
     * Schedules the next exchange after set.PeriodSend seconds. The delay drops to 10 s when
     * offline with more than 10 queued points, and to 2 s when online with more than 20 unsent
     * archived points. When it fires, it may restart Wi-Fi and refill the queue from the archive.
     * If online, it uploads one photo and starts SendThread(true), whose onPostExecute calls
     * startTimer again; if offline, it calls startTimer directly, so exactly one follow-up is
     * scheduled per tick.
     */
    public void startTimer()
    {

        int sec = set.PeriodSend;

        //если нет инета и накопилось больше 10 точек, устанавливаем таймер на минимум
        if (!isOnline() ) {
            if (TrkPoints.size() > 10)
                sec = 10;
        }

        //если инет есть а в архиве больше 20-ти неотправленных точек
        if ((isOnline() ) && (countTrkArcNotSent > 20))
                sec = 2;

        sendHandler = new Handler();
        sendHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                    //если проверка должна быть выполнена и нет инета пытаться включить
                if (set.restartWifi && !isOnline()) {
                    restartWIFI();
                }

                //если надо взять треки из архива и отправить если появится инет
                if (countTrkArcNotSent > 20)
                    if (isOnline())
                    {
                        // The refill aims for 150 queued points on Wi-Fi and 50 otherwise, but at
                        // least 20 rows are requested. For example, on Wi-Fi with 40 queued, 110
                        // rows are requested; on mobile data with 45 queued, load is 5 and 20 are
                        // requested.
                        int al = isOnlineWIFI() ? 150 : 50;

                        int load = al - TrkPoints.size();
                        if (load > 0)
                            sendTrkFromArc(Math.max(20, load));
                    }


                if (isOnline()) {

                    //отправить 1 фоточку если интернет работает
                    Upload1Foto();

                    //отправка данных на сервер
                    new SendThread().execute(true);
                } else {
                    // An offline tick only reschedules, using the same computed delay, and starts
                    // no upload.
                    startTimer();
                }
            }
        }, sec * 1000);

    }

    //отправка точек
    void sendPoints()
    {
        new SendThread().execute(false);
    }




    /**
     * Linear scan by fix time, done without the list lock. sendTrkFromArc uses it to avoid queuing
     * an archived point twice.
     */
    boolean checkInTrk(long time)
    {
        for(int i=0; i < TrkPoints.size();i++)
        {
            if (TrkPoints.get(i).time == time)
                return true;
        }
        return false;
    }


    /**
     * Compares the class name with every running service the system reports.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Asks the Wikimapia place.getnearest API for places around the current position. It speaks
     * them as a numbered list of title, compass direction and distance.
     */
    private class MapiaNearest extends AsyncTask<String, Void, Void> {
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            result = "";
        }

        @Override
        protected Void doInBackground(String... categories) {
            double lat = curLat; //координаты пользователя
            double lon = curLon;

            Locale current = Locale.ENGLISH;
            // An English-locale formatter with at most six fraction digits keeps a dot as the
            // decimal separator whatever the device locale. Coordinates stay below 1000, so no
            // grouping separator appears.
            DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(current);
            df.setMaximumFractionDigits(6);

            String url = "http://api.wikimapia.org/?key=%s&function=place.getnearest&lat=%s&lon=%s&count=%d&language=ru&data_blocks=location&format=json&pack=gzip";
            url = String.format(Locale.US, url,mapiaAPI_KEY,df.format(lat),df.format(lon),set.CountNearPlaces);
            // An empty category, as in the first aCategory row, leaves out the filter and returns
            // places of all kinds.
            if (categories[0].length() != 0)
                url += "&category=" + categories[0];

            try {
                URL u = new URL(url);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();   //URL.openConnection() returns URLConnection, but it normally is a HttpURLConnection
                huc.setRequestMethod("GET");
                huc.setRequestProperty("Accept-Encoding", "gzip");
                huc.setDoInput(true);
                huc.connect();

                // The request asks for gzip, and the stream is unwrapped only when the server
                // reports that it used gzip.
                InputStream in = "gzip".equals(huc.getContentEncoding())?new GZIPInputStream(huc.getInputStream()):huc.getInputStream();
                result = Utils.convertStreamToString(in,"UTF-8");

                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (result == null) {
                return;
            }
            if (result.trim().length() == 0) {
                return;
            }


            try {
                JSONObject jo = null;

                JSONObject js2 = new JSONObject(result);


                String s = "";
                // Each place gives "title", "distance" and a "location" object with "lat" and
                // "lon". The distance is spoken exactly as the server sends it.
                JSONArray jsarr  = js2.getJSONArray("places");
                for(int i = 0; i < jsarr.length();i++) {
                    jo = jsarr.getJSONObject(i);
                    s += String.format(Locale.US,"%d %s %s %s метров.",i+1,jo.getString("title"),Utils.ChastSveta(Utils.CountAzimut(curLat,
                                                                                                curLon,
                                                                                                jo.getJSONObject("location").getDouble("lat"),
                                                                                                jo.getJSONObject("location").getDouble("lon"))),jo.getString("distance"));

                }

                StatString = Utils.ClearSymbol(s);
                speak2(StatString);

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
                return;
            }

        }

    }



    /**
     * Change Category
     */

    String StatStringSpeedcam = "";
    /**
     * Each row holds a display name and the category id for the places query. CatIndex selects the
     * row.
     */
    String[][] aCategory = {{"Все","", }                    ,
                            {"Shop&Service"       , "7"    },
                            {"Магазин"            , "17"   },
                            {"Рынок"              , "1507" },
                            {"Отель"              , "50"   },
                            {"Пикник"             , "4"    },
                            {"Парк"               , "194"  },
                            {"ресторан"           , "74"   },
                            {"кафе"               , "108"  },
                            {"парковка"           , "427"  },
                            {"пляж"               , "76"   },
                            {"Озеро"              , "332"  },
                            {"Детская площадка"   , "499"  },
                            {"Музей"              , "127"  }};
    int CatIndex = 0;
    /**
     * Does nothing when offline. Otherwise it runs MapiaNearest with the category at CatIndex.
     */
    public void getMapiaNearest()
    {

        //написать обработку когда не было инета и чтобы показал красную надпись
        if(!isOnline())
            return;
        new MapiaNearest().execute(aCategory[CatIndex][1]);
    }


    /**
     * Adds the distance from the previous GPS position to this fix. The first fix only seeds the
     * position, because curLatGPS is still 0. It must run before updateCurGPS for the same GPS
     * fix; that method writes the fix into curLatGPS and curLonGPS, and the added distance would
     * then be zero.
     */
    void ProcessProbeg(Location loc)
    {
        if (loc == null)
            return;
        if (curLatGPS != 0){
            Probeg += Utils.countDistance(curLatGPS,curLonGPS,Utils.round(loc.getLatitude(),6),Utils.round(loc.getLongitude(),6));
        }
        curLatGPS = Utils.round(loc.getLatitude(), 6);
        curLonGPS = Utils.round(loc.getLongitude(),6);
    }

    /**
     * Copies the fix into the current-state fields, rounded to six decimals. A "GPS" fix also
     * updates the GPS-only fields and the smoothed heading.
     */
    public void updateCurGPS(Location loc, String location_type)
    {
        curSpeed = loc.getSpeed();
        curTime  = loc.getTime();
        curType  = location_type;
        curLat = Utils.round(loc.getLatitude(), 6);
        curLon = Utils.round(loc.getLongitude(), 6);
        curAlt = Utils.round(loc.getAltitude(), 6);
        curAzimut = Utils.round(loc.getBearing(),6);
        curAccuracy = loc.getAccuracy();

        if (location_type.equals("GPS")) {
            curLatGPS = Utils.round(loc.getLatitude(), 6);
            curLonGPS = Utils.round(loc.getLongitude(), 6);
            curTimeGPS = loc.getTime();
        }

        // At 0.5 m/s or more, the smoothed heading moves 70% of the way toward the fix bearing;
        // below that it moves only 10%. Adding 360 before the modulo keeps the result in 0..360
        // when the step is negative. Example: if angleDiff gives 20 from 350, at speed the result
        // is (350 + 14 + 360) % 360 = 4.
        if (location_type.equals("GPS")) {
            //сглаживание по короткой дуге, чтобы переход через север не разворачивал азимут через юг
            if (curSpeed >= 0.5) {
                curAzimutOnSpeed  = (curAzimutOnSpeed + Utils.angleDiff(curAzimut, curAzimutOnSpeed)*0.7 + 360) % 360;
            } else {
                curAzimutOnSpeed  = (curAzimutOnSpeed + Utils.angleDiff(curAzimut, curAzimutOnSpeed)*0.1 + 360) % 360;
            }
        }


    }




    /**
     * Announces each speed camera the user is approaching. For each point it lowers a cached
     * distance until it is close to the alert distance, then applies the speed and two-minute
     * repeat filters. It recomputes the real distance and checks the side and clock position
     * against the smoothed heading and the camera's direction rules. Each qualifying camera gets
     * one spoken message.
     */
    void findSpeedCam()
    {
        if (!set.UseSpeedcam)
            return;
        if (curLatGPS == 0)
            return;
        if (speedCamPoints == null)
            return;

        long tm = SystemClock.elapsedRealtime();



        for (int i = 0; i < speedCamPoints.size(); i++)
        {
            SpeedCamPoint point;
            // rasstMin holds the point's alert distance. Any exception while reading the point
            // skips it.
            double rasstMin = 0;
            try {
                point = speedCamPoints.get(i);
                rasstMin = point.distance;
            } catch(Exception ex) {
                continue;
            }


            // While the cached distance rasst is more than 2 m above the alert distance, it is
            // lowered by 50 m per call instead of computing the real distance. Example: alert
            // distance 300 and rasst 1000 take 14 calls before rasst reaches 300 and the real
            // distance is computed again.
            if (point.rasst - rasstMin > 2.0)
            {
                point.rasst-=50;
                continue;
            }

            //если установлено проверять скорость
            if ((point.speed > 0) && (set.SpeedCamSpeedLimit))
                //если текущая скорость в машине меньше скорости на которую настроена берем следующую точку
                if (this.curSpeed < point.speedms) {
                    continue;
                }

            //позвечено 2 минуты назад говорить не надо
            if (point.SayTime + 120 * 1000 > tm)
                continue;

            // point.y is used as latitude and point.x as longitude, matching the
            // latitude-then-longitude order used with countDistance elsewhere.
            point.rasst = Utils.countDistance(  point.y,
                                        point.x,
                                        curLatGPS,
                                        curLonGPS);

            // The alert radius grows by ten seconds of travel at the current speed. For example,
            // an alert distance of 300 m at 20 m/s gives 500 m.
            if (point.distance + curSpeed * 10 < point.rasst)
                continue;

            //вычисление азимута от камеры на текущие координаты
            double az = Math.atan2 ( curLonGPS - point.x,
                    curLatGPS - point.y
                    )* 180 / Math.PI;

            if (az < 0) az+=360;

            double backAzimut = az;

            //вычисление обратного азимута - откуда юзер подъезжает к камере
            if (backAzimut - 180 < 0) backAzimut+=360;
            backAzimut-=180;

            //разница обратного азимута и направления движения, -180..180
            double diff = Utils.angleDiff(backAzimut, curAzimutOnSpeed);
            double sec = Math.abs(diff);
            // sign is ±1 and marks the side. It is read only when sec is at least 45, so the 0/0
            // case of a zero difference never reaches it.
            double sign = diff/sec;

            //с какой стороны от пользователя находится камера
            String napr = "";
            // With SpeedCamOnlyFront on, only cameras within 45° ahead are announced. Otherwise
            // the difference picks the direction: ahead below 45°, right or left by sign below
            // 135°, and behind above that.
            if ((sec < 45) && (set.SpeedCamOnlyFront))
                napr = "через ";
            else if (set.SpeedCamOnlyFront)
                continue;
            else if (sec < 45)
                napr = "спереди ";
            else if (sec < 135)
                napr = (sign==1?"справа ":"слева ");
            else
                napr = "сзади ";

            //на какие часы от пользователя находится камера
            String clock = "";
            if (!set.SpeedCamOnlyFront) {
                // The clock position is the angle from heading to camera, split into 30° hours.
                // Example: backAzimut 90 and heading 30 give 60/30 = 2, spoken "на 2 часа". A
                // result that rounds to 0 becomes 12. The Russian plural picks час, часа or часов.
                double hours = backAzimut - curAzimutOnSpeed;
                if (hours < 0) hours+=360;

                hours = Math.round(hours/30.0);

                if (hours == 0) hours = 12;

                if (hours == 1)
                    clock = " на "+String.valueOf((int) hours)+" час ";
                else if ((hours == 2) || (hours == 3) || (hours == 4))
                    clock = " на "+String.valueOf((int) hours)+" часа ";
                else
                    clock = " на "+String.valueOf((int) hours)+" часов ";
            }

            //проверка направления камеры: при dirtype 1 и 2 сравнивается азимут с направлением камеры,
            //при dirtype 2 дополнительно сравнивается обратный азимут
            if (point.dirtype != 0) {
                // dirtype 0 skips the direction test. dirtype 1 needs az within point.angle of
                // point.direction, and dirtype 2 also accepts backAzimut within that range. Any
                // other value skips the camera.
                boolean match = ((point.dirtype == 1) || (point.dirtype == 2)) &&
                        (Math.abs(Utils.angleDiff(az, point.direction)) <= point.angle);
                if (!match) {
                    if (point.dirtype != 2)
                        continue;
                    if (!(Math.abs(Utils.angleDiff(backAzimut, point.direction)) <= point.angle))
                        continue;
                }
            }

            String dist = "";
            // Distances above 90 m are rounded to the nearest 100 m, so 460 m becomes 500 m.
            // Nearer cameras are always called 50 m.
            if (point.rasst > 90)
                dist = String.valueOf(Math.round(point.rasst / 100) * 100)+" метров ";
            else
                dist = "50 метров ";



            String s3 = (point.speed > 0)?String.valueOf(point.speed) + " километров в час.":"";


            //формирование сообщения
            String msg = napr + clock  + dist + SpeedCam.getTypePocgetGis(point.type,point.source) + ". " + s3;

            // A note stored as the text "null" is treated as absent.
            if ((point.note != null) && (!point.note.equals("null")))
                msg += SpeedCam.convertNote(point.note,point.source);

            // The announcement time is recorded before speaking, on the same clock the repeat
            // check uses.
            point.SayTime = tm;
            speak(msg);
        }
    }







    /**
     * Default refill of up to 100 archived points.
     */
    void sendTrkFromArc()
    {
        sendTrkFromArc(100);
    }

    /**
     * Loads up to arrlength rows of the track table with sent = 0 into TrkPoints, skipping fix
     * times already queued. Type "G" becomes source "GPS" and anything else "LBS". Points come in
     * marked saved and not sent, with their row id, so SendThread later updates them by id.
     * Returns at once when countTrkArcNotSent is 0.
     */
    void sendTrkFromArc(int arrlength)
    {
        if (countTrkArcNotSent == 0)
            return;
        DBHelp dbh = new DBHelp(instance,instance);
        SQLiteDatabase db = dbh.getReadableDatabase();

        String sql = "select * from track where sent = 0 limit " + String.valueOf(arrlength);
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
                // The cursor must be advanced before continue, or the loop would never end.
                if (checkInTrk(c.getLong(c.getColumnIndex("time")))) {
                    c.moveToNext();
                    continue;
                }
                String Source = "G".equals(c.getString(c.getColumnIndex("type")))? "GPS" : "LBS";

                TrkPoint pnt = new TrkPoint(c.getFloat(c.getColumnIndex("lon")),      //x в android x- это долгота
                        c.getFloat(c.getColumnIndex("lat")),      //y в android y - это широта
                        c.getLong(c.getColumnIndex("time")),       //время фиксации
                        c.getFloat(c.getColumnIndex("acc")),    //accuracy
                        c.getFloat(c.getColumnIndex("speed")),      //speed
                        c.getLong(c.getColumnIndex("alt")),       //altitude
                        c.getLong(c.getColumnIndex("mtime")),       //время messageTime
                        Source,            //source - источник координат
                        c.getFloat(c.getColumnIndex("az")),     // azimuth
                        false,         //sent - было ли посылание этого трека на сервер
                        true,          //saved - сохранена ли точка в локальной базе
                        c.getLong(c.getColumnIndex("id")));//id параметр указывающий на ID в локальной базе

                c.moveToNext();

                // Each add holds the list lock, because SendThread reads and prunes the list from
                // a background thread.
                synchronized (TrkPoints) {
                    TrkPoints.add(pnt);
                }
        }

        c.close();
        db.close();
    }

    /**
     * From API 26 on, MyService is started with startForegroundService; older versions use
     * startService. InfoService is started as well only when cruise control is on.
     */
    void startSrv()
    {
        Intent intent = new Intent(instance, MyService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }

        if (set.useCruiseControl)
        {
            intent = new Intent(this, InfoService.class);
            startService(intent);
        }



    }

    /**
     * Resolves the server host once and caches the address. A failed lookup leaves ipAddress null,
     * so the next call tries again.
     */
    public InetAddress getIpServer()
    {
        if (ipAddress != null)
            return ipAddress;
        try {
            ipAddress = InetAddress.getByName("tracker.example");
        } catch (UnknownHostException e) {
            ipAddress = null;
        }
        return ipAddress;
    }

    /**
     * Under memory pressure, queued data goes to dbHelper.saveAll2arc when a helper is open.
     */
    public void onLowMemory() {
        super.onLowMemory();
        if (instance.dbHelper != null)
            instance.dbHelper.saveAll2arc();

    }


    /**
     * Builds a 15-character substitute identifier: "35" followed by 13 digits. Each digit is the
     * length of one Build field modulo 10, so a 12-character field adds 2. The result depends only
     * on build properties, so it repeats across runs on the same build.
     */
    private String getPseudoIMEI()
    {
        //15 цифр всего
        String  imei = "35";

        imei = imei + String.valueOf(Build.BOARD.length() % 10);
        imei = imei + String.valueOf(Build.BRAND.length() % 10);
        imei = imei + String.valueOf(Build.CPU_ABI.length() % 10);
        imei = imei + String.valueOf(Build.DEVICE.length() % 10);
        imei = imei + String.valueOf(Build.DISPLAY.length() % 10);
        imei = imei + String.valueOf(Build.HOST.length() % 10);
        imei = imei + String.valueOf(Build.ID.length() % 10);
        imei = imei + String.valueOf(Build.MANUFACTURER.length() % 10);
        imei = imei + String.valueOf(Build.MODEL.length() % 10);
        imei = imei + String.valueOf(Build.PRODUCT.length() % 10);
        imei = imei + String.valueOf(Build.TAGS.length() % 10);
        imei = imei + String.valueOf(Build.TYPE.length() % 10);
        imei = imei + String.valueOf(Build.USER.length() % 10);

        return imei;
    }

    /**
     * Above API 26, and whenever READ_PHONE_STATE is not granted, the substitute from
     * getPseudoIMEI is returned. Otherwise the telephony device id is used, falling back to the
     * substitute when it is null.
     */
    private String getIMEI() {

        String imei = "";

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return getPseudoIMEI();
        }


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return  getPseudoIMEI();
    }


        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getDeviceId() != null)
            imei = telephonyManager.getDeviceId();
        else
            imei = getPseudoIMEI();

        return imei;
    }



    /**
     * Schedules one wakeup broadcast to AlarmReceiver on the elapsed-realtime clock, replacing any
     * earlier one. sec is added straight to elapsedRealtime(), so it is in milliseconds. Does
     * nothing unless ServiceWorking is true, and in doze mode nothing while the display is off.
     */
    void setUpAlarm(int sec)
    {

        if(ServiceWorking) {

//если включено действие только с включенным экраном, то проверить включен он или нет
            if (dozeMode)
                if (!Utils.displayOn(this))
                    return;

            // The spoken check happens only for the account with set.id 1.
            if (instance.set.id == 1)
                instance.speak("таймер через " + instance.set.GPSPeriod);

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

            if (alarmPendingIntent != null)
                am.cancel(alarmPendingIntent);

            Intent intent = new Intent(this, AlarmReceiver.class);
            // FLAG_CANCEL_CURRENT with request code 0 replaces the previous PendingIntent, which
            // was also cancelled in the AlarmManager just above.
            alarmPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


            // API 23 and up use setExactAndAllowWhileIdle so the alarm still fires in Doze. API
            // 21–22 use setExact, and older versions use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sec, alarmPendingIntent);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sec, alarmPendingIntent);
            else
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sec, alarmPendingIntent);
        }
    }

    /**
     * Cancels the alarm last scheduled by setUpAlarm; alarmPendingIntent keeps its value.
     */
    void stopAlarm()
    {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (alarmPendingIntent != null)
            am.cancel(alarmPendingIntent);
}

/**
 * Periods of at least 300 on API 23 and up, or at least 60 on older versions, count as
 * alarm-driven; shorter ones do not.
 */
public boolean workingWithAlarm()
{
   if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       return instance.set.GPSPeriod >= 300;
   else
       return instance.set.GPSPeriod >= 60;
}

    /**
     * Turns a location into a queued TrkPoint when set.Logged is on and returns true. It returns
     * false when logging is off, and true for a null location. Accuracy, speed and azimuth come
     * from the current-state fields, not from location, so updateCurGPS should already have run
     * for this fix.
     */
    public boolean add2arr(Location location, String type) {
        if (location == null)
            return true;
        if (instance.set.Logged) {
            // messageTime is the start UTC time plus monotonic time since start, so wall-clock
            // changes after start do not shift it.
            long mtime = SystemClock.elapsedRealtime() - startRealtimeNanos;
            mtime = startUTCtime + mtime;

            int id = -1; //set it to -1 (probably none )

            TrkPoint pnt = new TrkPoint((float) location.getLongitude(),      //x в android x- это долгота
                    (float) location.getLatitude(),      //y в android y - это широта
                    location.getTime(),       //время фиксации
                    (float) Utils.round(instance.curAccuracy,3),    //accuracy
                    (float) instance.curSpeed,      //speed
                    (long) Utils.round(location.getAltitude(),3),       //altitude
                    mtime,       //время messageTime
                    type,            //source - источник координат
                    (float) Utils.round(instance.curAzimut,3),     //azimuth
                    false,        //sent - было ли посылание этого трека на сервер
                    false,         //saved - сохранена ли точка в локальной базе
                    id);//id параметр указывающий на ID в локальной базе
            synchronized (instance.TrkPoints) {
                instance.TrkPoints.add(pnt);
            }

            // With ArcTrkIfNotSend off, the point is written to the database at once when a helper
            // is open. With it on, nothing here writes the point.
            if (!instance.set.ArcTrkIfNotSend) {
                if (instance.dbHelper != null)
                    instance.dbHelper.save1Track(pnt);
            }
        } else
            return false;
        return true;
    }


    /**
     * Created and cleared in onCreate.
     */
    accelData accel;



}
