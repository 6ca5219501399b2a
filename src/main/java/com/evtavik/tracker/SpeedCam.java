/*
 * Maps camera type codes from the speedcam database to spoken Russian phrases and prepares camera
 * notes for speech.
 */
package com.evtavik.tracker;

/**
 * Озвучка типов камер и примечаний из базы speedcam.
 */
public class SpeedCam {
    static String getTypePocgetGis(int type, int source) {
        switch (type) {
            case 1: return "камера скорости";
            case 2: return "камера на светофоре";
            case 3: return "пост ДПС";
            case 4: return "камера средней скорости";
            case 5: return "мобильная камера";
            default: return "камера";
        }
    }

    /**
     * The km/h abbreviation is spelled out before ClearSymbol strips characters that should not be
     * read aloud. A null note throws.
     */
    static String convertNote(String note, int source) {
        return Utils.ClearSymbol(note.replace("км/ч", " километров в час"));
    }
}
