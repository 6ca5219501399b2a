/*
 * Holds one track fix, with flags that the send and archive code use to tell whether the point has
 * reached the server and the local database.
 */
package com.evtavik.tracker;

/**
 * Точка трека: координаты, время, скорость и признаки отправки и сохранения в архиве.
 */
public class TrkPoint {
    float lon;      //долгота
    float lat;      //широта
    long time;      //время фиксации
    float acc;      //точность
    float speed;    //скорость
    long alt;       //высота
    long mtime;     //время messageTime
    String type;    //источник координат GPS или LBS
    float az;       //азимут
    boolean sent;   //отослана на сервер
    boolean saved;  //сохранена в локальной базе
    /**
     * The archive tests build points that are not stored yet with an id of -1 or 0 and both flags
     * false.
     */
    long id;        //id в локальной базе

    public TrkPoint(float lon, float lat, long time, float acc, float speed, long alt, long mtime, String type, float az, boolean sent, boolean saved, long id) {
        this.lon = lon; this.lat = lat; this.time = time; this.acc = acc; this.speed = speed; this.alt = alt;
        this.mtime = mtime; this.type = type; this.az = az; this.sent = sent; this.saved = saved; this.id = id;
    }
}
