/*
 * Wraps an Android TextToSpeech engine that the constructor starts and that switches to Russian
 * once its asynchronous init reports success. speak can raise the music stream to maximum first.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Озвучка на русском через TextToSpeech.
 */
public class TTS implements TextToSpeech.OnInitListener {
    TextToSpeech tts;
    App app;
    Context context;

    TTS(Context context, App app) {
        this.context = context;
        this.app = app;
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        // If init fails, no language is set, and the engine is still used by speak and isSpeaking.
        if (status == TextToSpeech.SUCCESS)
            tts.setLanguage(new Locale("ru"));
    }

    boolean isSpeaking() {
        return tts.isSpeaking();
    }

    void speak(String text, int queueMode) {
        if (app.set.maxVolumeOnSpeech)
            Utils.maxVolume(context);
        tts.speak(text, queueMode, null);
    }
}
