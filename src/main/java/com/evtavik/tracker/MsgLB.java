/*
 * BlankActivity queues this in app.msgLogBook2Load with the position at the time of writing; sent
 * starts false.
 */
package com.evtavik.tracker;

/**
 * Собственная запись в бортовой журнал для отправки на сервер.
 */
public class MsgLB {
    String msg;
    double lon;
    double lat;
    boolean sent;

    public MsgLB(String msg, double lon, double lat) {
        this.msg = msg; this.lon = lon; this.lat = lat;
    }
}
