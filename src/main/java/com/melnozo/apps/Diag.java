/*
 * Records diagnostic events as JSON: send writes each event to the local Journal and posts it to
 * the collector on a new thread, and flush later replays stored journal entries, one POST per
 * entry, on one background thread. Both tag records with installId, a random id kept in private
 * preferences. webViewMajor supplies the WebView major version used in the live record's wv field.
 */
package com.melnozo.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Diagnostics: small coded JSON records, journaled locally and posted to the
 *  /api/diag collector off the main thread. A failed send is silently ignored
 *  so it can never break the app. */
public final class Diag {
    static final String URL = System.getProperty("melnozo.diag", "https://apps.example/api/diag");

    private Diag() {}

    /** Stable random install id, created once and kept in the app's private prefs. */
    static String installId(Context c) {
        SharedPreferences sp = c.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE);
        String id = sp.getString("install_id", "");
        // A stored id shorter than eight characters, including the empty default, is replaced by a
        // fresh random UUID and saved.
        if (id == null || id.length() < 8) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("install_id", id).apply();
        }
        return id;
    }

    /** Record ONE coded event: appended to the local journal, then posted off
     *  the main thread. Never throws from the network part. */
    static void send(final Context c, String url, String code, String status, boolean ok) {
        // The version code, journal write and install id happen on the caller's thread; only
        // building and posting the JSON runs on the new thread.
        final int vc = Updater.ownCode(c);
        // Journal locally first; a journaling fault must never drop the send too.
        try { Journal.append(c, vc, ok, code, status, url); } catch (Throwable ignored) {}
        final String install = installId(c);
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection con = null;
                try {
                    JSONObject j = new JSONObject();
                    j.put("install", install);
                    j.put("vc", vc);
                    j.put("url", url == null ? "" : url);
                    j.put("code", code == null ? "" : code);
                    j.put("status", status == null ? "" : status);
                    j.put("ok", ok);
                    // wv joins the SDK level and WebView major, for example "34/147"; ts is the
                    // send time in whole seconds since the epoch.
                    j.put("wv", Build.VERSION.SDK_INT + "/" + webViewMajor(c));
                    j.put("ts", System.currentTimeMillis() / 1000);
                    con = (HttpURLConnection) new URL(URL).openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(12000); con.setReadTimeout(12000);
                    con.setDoOutput(true);
                    con.setRequestProperty("content-type", "application/json");
                    con.setRequestProperty("user-agent", "ZokaApp/" + BuildConfig.VERSION_NAME);
                    OutputStream os = con.getOutputStream();
                    os.write(j.toString().getBytes("UTF-8"));
                    os.close();
                    // A failed post is not retried here; the event then survives only as its
                    // journal entry, if that append succeeded.
                    con.getResponseCode(); // drain so the request completes
                } catch (Exception ignored) {
                } finally { if (con != null) try { con.disconnect(); } catch (Exception ignored) {} }
            }
        }).start();
    }

    /** Flush the local event journal to the collector: one record per journal
     *  entry, keeping each entry's original timestamp and versionCode. */
    static void flush(final Context c) {
        // take supplies the entries to replay; an empty list ends here without starting a thread.
        final List<String> ready = Journal.take(c);
        if (ready.isEmpty()) return;
        final String install = installId(c);
        new Thread(new Runnable() {
            @Override public void run() {
                for (String e : ready) {
                    // The limit of six keeps any '|' inside the trailing url field; entries with
                    // fewer than six fields are skipped.
                    String[] f = e.split("\\|", 6); // ts|vc|ok|code|status|url
                    if (f.length < 6) continue;
                    long ts = 0;
                    // The timestamp is parsed in the device's default time zone; a parse failure
                    // leaves ts at 0, so post omits the field.
                    try { Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(f[0]); if (d != null) ts = d.getTime()/1000; } catch (Throwable t) {}
                    int vc = 0; try { vc = Integer.parseInt(f[1].trim()); } catch (Throwable t) {}
                    // Entries are posted one after another in journal order, with "journal" in the
                    // wv field instead of the live version string.
                    post(c, install, vc, f[5], f[3], f[4], "true".equals(f[2].trim()), "journal", ts);
                }
            }
        }).start();
    }

    /** POST one prepared record. A positive ts stamps the original capture
     *  time; 0 omits the field. */
    private static void post(final Context c, String install, int vc, String url, String code, String status, boolean ok, String wv, long ts) {
        HttpURLConnection con = null;
        try {
            JSONObject j = new JSONObject();
            j.put("install", install);
            j.put("vc", vc);
            j.put("url", url == null ? "" : url);
            j.put("code", code == null ? "" : code);
            j.put("status", status == null ? "" : status);
            j.put("ok", ok);
            j.put("wv", wv);
            if (ts > 0) j.put("ts", ts);
            con = (HttpURLConnection) new URL(URL).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(12000); con.setReadTimeout(12000);
            con.setDoOutput(true);
            con.setRequestProperty("content-type", "application/json");
            con.setRequestProperty("user-agent", "ZokaApp/" + BuildConfig.VERSION_NAME);
            OutputStream os = con.getOutputStream();
            os.write(j.toString().getBytes("UTF-8"));
            os.close();
            con.getResponseCode(); // drain so the request completes
        } catch (Throwable ignored) {
        } finally { if (con != null) try { con.disconnect(); } catch (Exception ignored) {} }
    }

    /** WebView major version parsed from the default user agent's "Chrome/"
     *  token; empty if not found. */
    static String webViewMajor(Context c) {
        try {
            String ua = WebSettings.getDefaultUserAgent(c); // "...Chrome/147.0.7727.37..."
            int i = ua.indexOf("Chrome/");
            // Example: "...Chrome/147.0.7727.37..." gives "147"; if no '.' follows, j is -1 and up
            // to five characters after "Chrome/" are returned.
            if (i >= 0) { int j = ua.indexOf('.', i); return ua.substring(i + 7, j > i ? j : Math.min(ua.length(), i + 12)); }
        } catch (Exception ignored) {}
        // A user agent without "Chrome/", or any exception from WebSettings, gives the empty
        // string.
        return "";
    }
}
