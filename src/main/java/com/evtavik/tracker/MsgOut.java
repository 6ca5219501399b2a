/*
 * Holds message text m, its coordinates and a sent flag.
 */
package com.evtavik.tracker;

/**
 * Расшаренное сообщение для отправки на сервер.
 */
public class MsgOut {
    String m;
    double lon;
    double lat;
    boolean sent;
}
