/*
 * Holds one sharing link listed in MainActivity: its server id, name, period from begin to end,
 * the hidden and unlim flags and a secret. Links added locally get id 0 and secret 0.
 */
package com.evtavik.tracker;

import java.util.Date;

/**
 * Ссылка для показа трека: период действия и секрет.
 */
public class Link {
    long id;
    String name;
    Date begin;
    Date end;
    boolean hidden;
    boolean unlim;
    long secret;

    public Link(long id, String name, Date begin, Date end, boolean hidden, boolean unlim, long secret) {
        this.id = id; this.name = name; this.begin = begin; this.end = end;
        this.hidden = hidden; this.unlim = unlim; this.secret = secret;
    }
}
