/*
 * Main screen: shows status text refreshed every second, keeps the chosen category, starts and
 * stops services, opens other screens and lists sharing links from app.linkList. Links are edited
 * in LinkActivity, which is started for a result with the list position in extra "i".
 * onActivityResult then adds, removes or updates the entry in app.linkList according to the result
 * code and redraws the list. When the user is logged in, every resume reloads the whole list from
 * the server and replaces it. Floating button services need overlay permission first; the
 * requested service waits in overlayService until the permission screen returns.
 */
package com.evtavik.tracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Главный экран: статус, запуск частей приложения и список ссылок.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for LinkActivity; the overlay permission screen uses app.mySYSTEM_ALERT_WINDOW
     * instead, and onActivityResult tells the two apart by these values.
     */
    static final int LINK_REQUEST = 1;
    App app;
    TextView tvStatus;
    final Handler handler = new Handler();
    //ответы запросов приходят в StatString в любой момент: показываем их, пока экран открыт
    final Runnable showStatus = new Runnable() {
        @Override
        public void run() {
            tvStatus.setText(app.StatString + "\n" + app.StatStringSpeedcam);
            // Reposts itself every second; onPause removing it stops the loop, and the direct run
            // in onResume starts it again.
            handler.postDelayed(this, 1000);
        }
    };
    ArrayAdapter<String> linksAdapter;
    Class<?> overlayService;    //плавающая кнопка, ждущая разрешения
    /**
     * The same pattern formats dates for the list rows and parses begda/endda from the server, so
     * server dates must use year first, precise to the minute.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_main);
        tvStatus = findViewById(R.id.textViewStatus);

        ArrayList<String> categories = new ArrayList<>();
        // The first element of each category array is its label, so a spinner position is also an
        // index into app.aCategory, which app.CatIndex stores.
        for (String[] c : app.aCategory)
            categories.add(c[0]);
        Spinner spinner = findViewById(R.id.spinnerCategory);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories));
        // Restores the stored index; the listener writes every later choice back to app.CatIndex.
        spinner.setSelection(app.CatIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                app.CatIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts empty; showLinks fills it from app.linkList on each resume and after each change.
        linksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lv = findViewById(R.id.listViewLinks);
        lv.setAdapter(linksAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showLinks builds the rows in app.linkList order, so the clicked position indexes
                // the same Link.
                Link l = app.linkList.get(position);
                openLink(position, l.id, l.name, l.hidden, l.unlim, l.secret, l.begin.getTime(), l.end.getTime());
            }
        });

        // On Android 6 and newer, asks for fine and coarse location and the camera together when
        // either fine location or the camera is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Persists settings changed on other screens once the user returns here; it does nothing
        // when nothing changed.
        app.set.SaveIfChanged();
        showStatus.run();
        showLinks();
        // Only a logged-in user has the id the list request needs; the reload runs on every
        // resume.
        if (app.set.Logged)
            new LoadLinks().execute();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(showStatus);
        super.onPause();
    }

    void showLinks() {
        // Rebuilt from scratch so row positions always match app.linkList; each row is the name,
        // two spaces, then begin and end joined by " – ".
        linksAdapter.clear();
        for (Link l : app.linkList)
            linksAdapter.add(l.name + "  " + dateFormat.format(l.begin) + " – " + dateFormat.format(l.end));
    }

    /**
     * Passes every field as a separate extra; "bd" and "ed" are times in milliseconds, and
     * onActivityResult reads "i" back from the result to find the row.
     */
    void openLink(int i, long id, String name, boolean hidden, boolean unlim, long secret, long bd, long ed) {
        Intent intent = new Intent(this, LinkActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("i", i);
        intent.putExtra("id", id);
        intent.putExtra("hidden", hidden);
        intent.putExtra("unlim", unlim);
        intent.putExtra("s", secret);
        intent.putExtra("bd", bd);
        intent.putExtra("ed", ed);
        startActivityForResult(intent, LINK_REQUEST);
    }

    public void onClickStart(View v) {
        app.startSrv();
    }

    public void onClickStop(View v) {
        // Stops tracking and cruise control together; the photo and overlay services keep running.
        stopService(new Intent(this, MyService.class));
        stopService(new Intent(this, InfoService.class));
    }

    public void onClickPhoto(View v) {
        startActivity(new Intent(this, FotoMakeAcivity.class));
    }

    public void onClickPhotoService(View v) {
        // The flag kept by PhotoService2 decides between stopping and starting; from Android 8 a
        // foreground start is needed, matched by startForeground in that service's onCreate.
        if (app.PhotoServiceWorking)
            stopService(new Intent(this, PhotoService2.class));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, PhotoService2.class));
        else
            startService(new Intent(this, PhotoService2.class));
    }

    public void onClickButtonPhoto(View v) {
        startOverlay(ButtonService.class);
    }

    public void onClickButtonStart(View v) {
        startOverlay(ButtonStartService.class);
    }

    //плавающей кнопке нужно разрешение рисовать поверх других окон
    void startOverlay(Class<?> service) {
        // Before Android 6 the overlay permission comes with installation, so the service starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
            overlayService = service;
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), app.mySYSTEM_ALERT_WINDOW);
        } else
            startService(new Intent(this, service));
    }

    public void onClickNear(View v) {
        app.getMapiaNearest();
    }

    public void onClickWho(View v) {
        app.getWhoNearest();
    }

    public void onClickSpeak(View v) {
        startActivity(new Intent(this, SettingsSpeakActivity.class));
    }

    public void onClickAccount(View v) {
        startActivity(new Intent(this, LogRegActivity.class));
    }

    public void onClickLogbook(View v) {
        startActivity(new Intent(this, BlankActivity.class));
    }

    public void onClickNewLink(View v) {
        long now = System.currentTimeMillis();
        // New link: its position equals the list size so it goes after the existing rows, with id
        // and secret 0 and a period from now to 24 hours later (86,400,000 ms).
        openLink(app.linkList.size(), 0, "", false, false, 0, now, now + 24 * 3600 * 1000L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code does not say whether the permission was granted, so it is checked again;
        // the service starts only if it is granted now.
        if (requestCode == app.mySYSTEM_ALERT_WINDOW) {
            if (overlayService != null && android.provider.Settings.canDrawOverlays(this))
                startService(new Intent(this, overlayService));
            return;
        }
        // A result without data, such as a cancelled edit, changes nothing.
        if (requestCode != LINK_REQUEST || data == null)
            return;
        // -1 when the extra is missing; the range checks then skip remove and update, and add does
        // not use it.
        int i = data.getIntExtra("i", -1);
        if (resultCode == app.LINK_ADD) {
            // The new entry gets id 0 and secret 0; "begda"/"endda" are milliseconds, and a
            // missing extra gives 0, the epoch.
            app.linkList.add(new Link(0, data.getStringExtra("name"), new Date(data.getLongExtra("begda", 0)),
                    new Date(data.getLongExtra("endda", 0)), data.getBooleanExtra("hidden", false), data.getBooleanExtra("unlim", false), 0));
        } else if (resultCode == app.LINK_REMOVE && i >= 0 && i < app.linkList.size()) {
            app.linkList.remove(i);
        } else if (resultCode == app.LINK_UPDATE && i >= 0 && i < app.linkList.size()) {
            Link l = app.linkList.get(i);
            l.name = data.getStringExtra("name");
            l.begin = new Date(data.getLongExtra("begda", 0));
            l.end = new Date(data.getLongExtra("endda", 0));
            l.hidden = data.getBooleanExtra("hidden", false);
            l.unlim = data.getBooleanExtra("unlim", false);
        }
        showLinks();
    }

    //список ссылок пользователя с сервера
    class LoadLinks extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                return new myURL("http://tracker.example/app/link_list.php?id=" + app.set.id).httpget();
            } catch (MalformedURLException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Null leaves the current list as it was.
            if (result == null)
                return;
            try {
                JSONArray arr = new JSONArray(result);
                ArrayList<Link> links = new ArrayList<>();
                // Each object needs id, name, begda, endda, hide, unlim and s; hide and unlim mean
                // true when equal to 1. A missing field or a bad date stops the whole parse and
                // keeps the old list.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    links.add(new Link(o.getLong("id"), o.getString("name"), dateFormat.parse(o.getString("begda")),
                            dateFormat.parse(o.getString("endda")), o.getInt("hide") == 1, o.getInt("unlim") == 1, o.getLong("s")));
                }
                // The list is replaced only after a full parse, which also drops links added or
                // edited locally since the last load.
                app.linkList.clear();
                app.linkList.addAll(links);
                showLinks();
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
