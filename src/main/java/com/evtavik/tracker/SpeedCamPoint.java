/*
 * Holds one camera record from the speedcam database together with per-trip state: when the camera
 * was last announced and the last distance computed to it.
 */
package com.evtavik.tracker;

/**
 * Камера из базы speedcam.
 */
public class SpeedCamPoint {
    long SayTime;     //когда последний раз предупреждали
    long idx;
    double x;         //долгота
    double y;         //широта
    int type;
    int speed;        //ограничение скорости, км/ч
    /**
     * Set once in the constructor as speed / 3.6, so 60 km/h gives about 16.67 m/s. Changing speed
     * later does not update it.
     */
    double speedms;   //то же в м/с
    int dirtype;
    int direction;
    int distance;     //с какого расстояния предупреждать
    int angle;
    String note;
    int source;
    double rasst;     //последнее вычисленное расстояние, метры

    public SpeedCamPoint(long SayTime, long idx, double x, double y, int type, int speed, int dirtype, int direction, int distance, int angle, String note, int source) {
        this.SayTime = SayTime; this.idx = idx; this.x = x; this.y = y; this.type = type; this.speed = speed;
        this.speedms = speed / 3.6; this.dirtype = dirtype; this.direction = direction; this.distance = distance;
        this.angle = angle; this.note = note; this.source = source;
    }
}
