/*
 * Builds a multipart/form-data POST by hand. The constructor opens the connection and its output
 * stream, addFormField writes one text part, and finish writes the closing boundary and reads the
 * response line by line. Calls must follow that order; after finish closes the stream and
 * disconnects, no more fields can be written.
 */
package com.evtavik.tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * POST multipart/form-data из текстовых полей; finish() возвращает строки ответа.
 */
public class MultipartUtility {
    private static final String CRLF = "\r\n";
    /**
     * The time in milliseconds makes the separator differ per instance; a field value must not
     * contain this string, or the server would split the part there.
     */
    private final String boundary = "----evtavik" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = conn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is "--" plus the boundary, a disposition line with the field name, a content
        // type with the charset, an empty line, then the value and CRLF.
        out.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + value + CRLF).getBytes(charset));
    }

    public List<String> finish() throws IOException {
        // The closing marker is the boundary with "--" on both sides; after it the stream is
        // closed and reading waits for the server's answer.
        out.write(("--" + boundary + "--" + CRLF).getBytes(charset));
        out.close();
        List<String> lines = new ArrayList<>();
        // getInputStream throws IOException for HTTP status 400 or above, so the caller gets an
        // exception instead of lines.
        BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
        String line;
        while ((line = r.readLine()) != null)
            lines.add(line);
        r.close();
        conn.disconnect();
        return lines;
    }
}
