/*
 * Shows the speech, speed-camera and cruise-control settings, filling the controls from app.set in
 * onResume and writing any edits back in onPause. Each seek bar holds an index into one of the
 * fixed value arrays, and its label is redrawn from that array while it is dragged. onPause copies
 * only the values that differ and sets app.set.changed. Turning speech on or off starts speech or
 * clears app.tts. Changing near-place speech restarts MyService if it is working, and turning
 * cruise control off stops InfoService. GetMenu must run before anything touches the view fields.
 */
package com.evtavik.tracker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsSpeakActivity extends AppCompatActivity {
    App app;
    /**
     * The seek bars never hold setting values directly: their progress is a position in the
     * matching arr* array below.
     */
    SeekBar sbSpeakProbegRasst,sbSpeakNearPeriod,sbCountNearPlaces,sbPeriodCruiseControl;
    Switch swTTSEnable,switchSayNogGPS,swMaxVolumeOnSpeech,swSpeakProbeg,swSpeakNear,swUseSpeedCam,swSpeedCamOnlyFront,swSpeedCamSpeedLimit,swCruiseControl;
    TextView tvSpeakProbegRasst,tvSpeakNearPeriod,tvCountNearPlaces,tvPeriodCruiseControl;

    /**
     * Allowed values per seek bar, in order: progress 0 picks the first entry and progress
     * length-1 the last, e.g. progress 2 on sbSpeakProbegRasst means 1000.
     */
    int[]arrSpeakProbegRasst=new int[]{200,500,1000,2500,5000,10000,20000,50000};
    int[]arrSpeakNearPeriod=new int[]{30,60,120,180,300,600,1200,1800,2400,3000,3600};
    int[]arrCountNearPlaces=new int[]{1,3,5,10,20,30,40,50};
    int[]arrPeriodCruiseControl=new int[]{30,60,120,180,300,600,1200,1800};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_speak);
        app=(App)getApplication();

        // Assigns every view field; the listeners below dereference these fields, so calling it
        // later would throw a NullPointerException.
        GetMenu();

        sbSpeakProbegRasst.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // i is the progress index, kept within 0..length-1 by the max set in onResume;
                // e.g. i=3 formats 2500 into the label.
                tvSpeakProbegRasst.setText(String.format(app.getString(R.string.txtSpeakProbegRasst),arrSpeakProbegRasst[i]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbSpeakNearPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvSpeakNearPeriod.setText(String.format(app.getString(R.string.txtSpeakNear),arrSpeakNearPeriod[i]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        sbCountNearPlaces.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvCountNearPlaces.setText(String.format(app.getString(R.string.txtCountNearPlaces),arrCountNearPlaces[i]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbPeriodCruiseControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvPeriodCruiseControl.setText(String.format(app.getString(R.string.txtPeriodCruiseControl),arrPeriodCruiseControl[i]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }


    /**
     * Binds the fields to the views of activity_settings_speak; all other methods rely on these
     * references being set.
     */
    protected void GetMenu() {
        swMaxVolumeOnSpeech=findViewById(R.id.switchMaxVolumeOnSpeech);
        swTTSEnable=findViewById(R.id.switchTTSEnable);
        switchSayNogGPS=findViewById(R.id.switchSayNogGPS);
        sbSpeakProbegRasst = findViewById(R.id.seekBarSpeakProbegRasst);
        swSpeakProbeg=findViewById(R.id.switchSpeakProbeg);
        tvSpeakProbegRasst=findViewById(R.id.textViewSpeakProbegRasst);
        sbSpeakNearPeriod = findViewById(R.id.seekBarSpeakNearPeriod);
        swSpeakNear=findViewById(R.id.switchSpeakNear);
        tvSpeakNearPeriod=findViewById(R.id.textViewSpeakNearPeriod);
        sbCountNearPlaces = findViewById(R.id.seekBarCountNearPlaces);
        tvCountNearPlaces=findViewById(R.id.textViewCountNearPlaces);
        swUseSpeedCam=findViewById(R.id.switchUseSpeedCam);
        swSpeedCamOnlyFront=findViewById(R.id.switchSpeedCamOnlyFront);
        swSpeedCamSpeedLimit=findViewById(R.id.switchSpeedCamSpeedLimit);
        swCruiseControl= findViewById(R.id.switchCruiseControl);
        sbPeriodCruiseControl=findViewById(R.id.seekBarPeriodCruiseControl);
        tvPeriodCruiseControl=findViewById(R.id.textViewPeriodCruiseControl);

    }


    @Override
    protected void onResume() {
        super.onResume();
        swMaxVolumeOnSpeech.setChecked(app.set.maxVolumeOnSpeech);
        swTTSEnable.setChecked(app.set.TTSenable);
        switchSayNogGPS.setChecked(app.set.sayNoGpsService);
        // Max is set before progress because a SeekBar clamps progress to its current max.
        sbSpeakProbegRasst.setMax(arrSpeakProbegRasst.length-1);
        // app.set.getProgress turns the stored value into a position in the array, which becomes
        // the bar's progress.
        sbSpeakProbegRasst.setProgress(app.set.getProgress(app.set.SpeakProbegRasst,arrSpeakProbegRasst));
        swSpeakProbeg.setChecked(app.set.SpeakProbeg);
        sbSpeakNearPeriod.setMax(arrSpeakNearPeriod.length-1);
        sbSpeakNearPeriod.setProgress(app.set.getProgress(app.set.SpeakNearPeriod,arrSpeakNearPeriod));
        swSpeakNear.setChecked(app.set.SpeakNear);
        sbCountNearPlaces.setMax(arrCountNearPlaces.length-1);
        sbCountNearPlaces.setProgress(app.set.getProgress(app.set.CountNearPlaces,arrCountNearPlaces));

        // Labels are first filled from the stored setting itself, not from the array entry, so
        // they only switch to array values once a bar is moved.
        tvSpeakProbegRasst.setText(String.format(app.getString(R.string.txtSpeakProbegRasst),app.set.SpeakProbegRasst));
        tvSpeakNearPeriod.setText(String.format(app.getString(R.string.txtSpeakNear),app.set.SpeakNearPeriod));
        tvCountNearPlaces.setText(String.format(app.getString(R.string.txtCountNearPlaces),app.set.CountNearPlaces));

        swUseSpeedCam.setChecked(app.set.UseSpeedcam);
        swSpeedCamOnlyFront.setChecked(app.set.SpeedCamOnlyFront);
        swSpeedCamSpeedLimit.setChecked(app.set.SpeedCamSpeedLimit);

        sbPeriodCruiseControl.setMax(arrPeriodCruiseControl.length-1);
        sbPeriodCruiseControl.setProgress(app.set.getProgress(app.set.PeriodPodskazokCruiseControl,arrPeriodCruiseControl));
        swCruiseControl.setChecked(app.set.useCruiseControl);
        tvPeriodCruiseControl.setText(String.format(app.getString(R.string.txtPeriodCruiseControl),app.set.PeriodPodskazokCruiseControl));

    }

    @Override
    protected void onPause() {
        // Each block compares a control with app.set, copies it only if it differs and flags
        // app.set.changed; when nothing was edited nothing is written.
        super.onPause();
        if(app.set.TTSenable!=swTTSEnable.isChecked()) {
            app.set.TTSenable=swTTSEnable.isChecked();
            app.set.changed=true;
            // Turning speech on starts it through app.speakStart and speaks a confirmation;
            // turning it off drops app.tts.
            if(swTTSEnable.isChecked()) {
                app.speakStart();
                app.speak("ОК");
            }
            else app.tts=null;
        }

        if(app.set.maxVolumeOnSpeech!=swMaxVolumeOnSpeech.isChecked()) {
            app.set.maxVolumeOnSpeech=swMaxVolumeOnSpeech.isChecked();
            app.set.changed=true;
        }

        if(app.set.SpeakProbeg!=swSpeakProbeg.isChecked()) {
            app.set.SpeakProbeg=swSpeakProbeg.isChecked();
            app.set.changed=true;
        }

        // The stored value is the array entry at the bar's position, e.g. progress 4 stores 5000.
        if(app.set.SpeakProbegRasst!=arrSpeakProbegRasst[sbSpeakProbegRasst.getProgress()]) {
            app.set.SpeakProbegRasst=arrSpeakProbegRasst[sbSpeakProbegRasst.getProgress()];
            app.set.changed=true;
        }

        if(app.set.sayNoGpsService!=switchSayNogGPS.isChecked()) {
            app.set.sayNoGpsService=switchSayNogGPS.isChecked();
            app.set.changed=true;
        }

        if(app.set.UseSpeedcam!=swUseSpeedCam.isChecked()) {
            app.set.UseSpeedcam=swUseSpeedCam.isChecked();
            app.set.changed=true;
        }

        if(app.set.SpeedCamOnlyFront!=swSpeedCamOnlyFront.isChecked()) {
            app.set.SpeedCamOnlyFront=swSpeedCamOnlyFront.isChecked();
            app.set.changed=true;
        }

        if(app.set.SpeedCamSpeedLimit!=swSpeedCamSpeedLimit.isChecked()) {
            app.set.SpeedCamSpeedLimit=swSpeedCamSpeedLimit.isChecked();
            app.set.changed=true;
        }

        // Remember the change before the settings are overwritten below
        boolean speakNearChanged=app.set.SpeakNear!=swSpeakNear.isChecked() || app.set.SpeakNearPeriod!=arrSpeakNearPeriod[sbSpeakNearPeriod.getProgress()];

        if(app.set.SpeakNear!=swSpeakNear.isChecked()) {
            app.set.SpeakNear=swSpeakNear.isChecked();
            app.set.changed=true;
        }

        if(app.set.SpeakNearPeriod!=arrSpeakNearPeriod[sbSpeakNearPeriod.getProgress()]) {
            app.set.SpeakNearPeriod=arrSpeakNearPeriod[sbSpeakNearPeriod.getProgress()];
            app.set.changed=true;
        }

        // MyService is restarted only if it is marked working and near-place speech is now on: it
        // is stopped and started again so it runs with the values just stored.
        if(speakNearChanged) {
            if (app.ServiceWorking) {
                if (swSpeakNear.isChecked()) {
                    final Intent intent = new Intent(app, MyService.class);
                    stopService(intent);
                    // From Android 8.0 (API 26) a service started from the background must be
                    // started with startForegroundService; older versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                }
            }
        }

        if(app.set.CountNearPlaces!=arrCountNearPlaces[sbCountNearPlaces.getProgress()]) {
            app.set.CountNearPlaces=arrCountNearPlaces[sbCountNearPlaces.getProgress()];
            app.set.changed=true;
        }

        if(app.set.PeriodPodskazokCruiseControl!=arrPeriodCruiseControl[sbPeriodCruiseControl.getProgress()]) {
            app.set.PeriodPodskazokCruiseControl=arrPeriodCruiseControl[sbPeriodCruiseControl.getProgress()];
            app.set.changed=true;
        }

        if(app.set.useCruiseControl!=swCruiseControl.isChecked()) {
            app.set.useCruiseControl=swCruiseControl.isChecked();
            app.set.changed=true;
        }
        // Runs on every pause, not only when the switch changed: with cruise control off, a
        // running InfoService is always stopped.
        if(!app.set.useCruiseControl)
            if(app.isMyServiceRunning(InfoService.class)) {
                final Intent intent = new Intent(app, InfoService.class);
                stopService(intent);
            }
    }
}
