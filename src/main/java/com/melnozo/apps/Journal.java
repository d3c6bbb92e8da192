/*
 * The local diagnostics journal: one line a event, ts|vc|ok|code|status|url, in a private file.
 * Diag.send appends to it and Diag.flush takes every entry back, oldest first, to replay it.
 */
package com.melnozo.apps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Journal {
    private static final String FILE = "diag_journal";

    private Journal() {}

    static synchronized void append(Context c, int vc, boolean ok, String code, String status, String url) throws Exception {
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        String e = ts + "|" + vc + "|" + ok + "|" + code + "|" + status + "|" + url;
        FileOutputStream out = c.openFileOutput(FILE, Context.MODE_APPEND);
        try { out.write((e.replace('\n', ' ') + "\n").getBytes("UTF-8")); } finally { out.close(); }
    }

    /** Returns the stored entries, oldest first, and clears them. */
    static synchronized List<String> take(Context c) {
        List<String> all = new ArrayList<>();
        File f = c.getFileStreamPath(FILE);
        if (!f.exists()) return all;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null; ) if (l.length() > 0) all.add(l);
        } catch (Exception ignored) {}
        f.delete();
        return all;
    }
}
