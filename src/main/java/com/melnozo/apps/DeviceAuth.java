/*
 * Runs a sign-in in which the system browser finishes authentication and the app collects the
 * result by polling a web endpoint with a random code. start mints and persists the code, opens
 * the browser and starts a background poller; kick makes one immediate check when the app returns
 * to the foreground, and cancel stops the poller. The volatile stop flag and code field are shared
 * between the UI thread and worker threads, and results reach MainActivity on the UI thread.
 */
package com.melnozo.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Browser-based device sign-in.
 *
 *  Flow: the app mints a random code, sends the system browser to
 *  /?app=1&device=code, where the web sign-in runs and binds the chosen account
 *  to the code. The app polls /api/auth/device; the claim it gets back is handed
 *  to MainActivity to sign in.
 *
 *  The code is persisted so a sign-in that completes after the process is
 *  killed can still be claimed via kick() when the user returns. */
public final class DeviceAuth {
    static final String BASE = System.getProperty("melnozo.auth", "https://portfolio.example");
    private final Activity act;
    /**
     * Set by start and read by kick on another thread; while null, kick falls back to the saved
     * code.
     */
    private volatile String code;
    private volatile boolean stop = false;
    private Thread poller;

    DeviceAuth(Activity a) { this.act = a; }

    /** 36 hex chars from 18 random bytes. */
    static String newCode() {
        byte[] b = new byte[18];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(36);
        // %02x on a Byte prints its unsigned value, so each byte yields exactly two characters: -1
        // becomes "ff", 10 becomes "0a".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Persist the attempt's code so a later kick() can still redeem it if the
     *  sign-in outlives this process. Cleared on success only. */
    static void saveCode(Activity a, String c) {
        // apply writes asynchronously, and any failure is swallowed so sign-in continues without
        // persistence.
        try { a.getSharedPreferences("zoka_auth", Context.MODE_PRIVATE).edit().putString("device_code", c).apply(); }
        catch (Throwable t) {}
    }
    static String savedCode(Activity a) {
        try { return a.getSharedPreferences("zoka_auth", Context.MODE_PRIVATE).getString("device_code", ""); }
        catch (Throwable t) { return ""; }
    }
    static void clearCode(Activity a) {
        try { a.getSharedPreferences("zoka_auth", Context.MODE_PRIVATE).edit().remove("device_code").apply(); }
        catch (Throwable t) {}
    }

    /** Mint, open the browser, start polling. Returns the code, null only if the
     *  device exposes no browser at all. */
    String start() {
        String c = newCode();
        // The code is stored in memory and prefs before the browser opens, so a claim finished
        // after the process is gone can still be looked up by kick.
        this.code = c;
        saveCode(act, c);
        String url = BASE + "/?app=1&device=" + c;
        // The full code is a sign-in credential; only its prefix is reported.
        Diag.send(act, BASE + "/?app=1", "device_start", c.substring(0, 6), false);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            act.startActivity(i);
        } catch (Exception e) {
            Diag.send(act, "no_browser", "device_start", "", false);
            // On this path no poller starts, but the saved code stays in prefs.
            return null;
        }
        poll(c);
        return c;
    }

    /**
     * An interrupt during the poller's sleep makes it return at once with no failure callback.
     */
    void cancel() { stop = true; Thread p = poller; if (p != null) p.interrupt(); }

    /** The app came to the foreground while a device claim may be pending.
     *  Check immediately instead of waiting out the 3s tick, and survive a
     *  process kill by falling back to the persisted code. */
    void kick() {
        // Once MainActivity reports the claim handled, no request is made.
        if (act instanceof MainActivity && ((MainActivity) act).claimHandled()) {
            Diag.send(act, "already signed in", "device_kick", "", false);
            return;
        }
        String c = this.code;
        if (c == null || c.length() == 0) c = savedCode(act);
        if (c == null || c.length() == 0) { Diag.send(act, "no code", "device_kick", "", false); return; }
        Diag.send(act, "returned to app", "device_kick", "", true);
        final String cc = c;
        new Thread(new Runnable() { @Override public void run() {
            // Unlike poll, this makes a single request with no retry and no expired handling; any
            // status other than ready is only logged.
            String bodyS = http(BASE + "/api/auth/device?code=" + cc);
            if (bodyS == null) { Diag.send(act, "kick no body", "device_kick", "", false); return; }
            try {
                JSONObject o = new JSONObject(bodyS);
                String st = o.optString("status", "");
                if ("ready".equals(st)) {
                    // Read claim once, into a final for the runnable.
                    final String claim = o.optString("claim", "");
                    // Setting stop makes a running poller leave its loop at its next check.
                    stop = true;
                    clearCode(act);
                    Diag.send(act, "claim ready", "device_ready", "", true);
                    // onDeviceClaim runs on the UI thread, and only when the activity is a
                    // MainActivity.
                    act.runOnUiThread(new Runnable() { @Override public void run() {
                        if (act instanceof MainActivity) ((MainActivity) act).onDeviceClaim(claim);
                    }});
                } else {
                    Diag.send(act, "kick status=" + st, "device_kick", "", false);
                }
            } catch (Exception e) {
                Diag.send(act, "kick parse", "device_kick", "", false);
            }
        }}).start();
    }

    private void poll(final String c) {
        stop = false;
        poller = new Thread(new Runnable() { @Override public void run() {
            // The first request comes three seconds after start; with at least three seconds per
            // iteration, the loop makes at most 100 requests before the deadline.
            long deadline = System.currentTimeMillis() + 300000; // 5 min
            while (!stop && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                String bodyS = http(BASE + "/api/auth/device?code=" + c);
                if (bodyS == null) continue;
                try {
                    JSONObject o = new JSONObject(bodyS);
                    String st = o.optString("status", "");
                    if ("ready".equals(st)) {
                        final String claim = o.optString("claim", "");
                        // Removing the saved code here means a later kick finds nothing to redeem;
                        // return ends the loop without setting stop.
                        clearCode(act);
                        Diag.send(act, "claim ready", "device_ready", "", true);
                        act.runOnUiThread(new Runnable() { @Override public void run() {
                            if (act instanceof MainActivity) ((MainActivity) act).onDeviceClaim(claim);
                        }});
                        return;
                    }
                    // An expired code ends polling with onDeviceFailed; the saved code is left in
                    // prefs.
                    if ("expired".equals(o.optString("error", ""))) {
                        Diag.send(act, "expired", "device_expired", "", false);
                        act.runOnUiThread(new Runnable() { @Override public void run() {
                            if (act instanceof MainActivity) ((MainActivity) act).onDeviceFailed();
                        }});
                        return;
                    }
                } catch (Exception ignored) {}
            }
            // A stop set by kick or cancel returns with no failure; past the deadline the code timed
            // out. Failed requests and malformed JSON bodies only lead to another wait.
            if (stop) return;
            Diag.send(act, "timeout", "device_timeout", "", false);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                if (act instanceof MainActivity) ((MainActivity) act).onDeviceFailed();
            }});
        }});
        poller.start();
    }

    private static String http(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Any exception, including a timeout after 12 s to connect or 15 s to read, makes the
            // method return null.
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestProperty("user-agent", "ZokaApp/" + BuildConfig.VERSION_NAME);
            // Bodies of responses with status 400 or above come from the error stream, so they are
            // still returned for parsing.
            InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } catch (Exception e) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Exception e) {} }
    }
}
