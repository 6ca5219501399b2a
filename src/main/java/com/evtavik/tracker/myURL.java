/*
 * Parses the URL in the constructor, then fetches it with a plain GET and reads the whole body as
 * UTF-8.
 */
package com.evtavik.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * GET-запрос: тело ответа или null.
 */
public class myURL {
    URL url;

    myURL(String s) throws MalformedURLException {
        url = new URL(s);
    }

    String httpget() {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            InputStream in = c.getInputStream();
            String s = Utils.convertStreamToString(in, "UTF-8");
            in.close();
            return s;
        } catch (IOException e) {
            return null;
        }
    }
}
