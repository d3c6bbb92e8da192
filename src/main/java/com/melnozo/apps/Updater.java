/*
 * Tracks apps installed from the store, checks a remote app list for newer versions and posts
 * update notifications, keeping all its state in one private SharedPreferences file. noteDownload
 * records each install under "downloads" as id → {pkg, vc, at}. check fetches the list through
 * http, compares each app's latest versionCode with that record, posts through post, and saves the
 * announced code under "notified" so each version is announced once. schedule registers a
 * persisted 15-minute job for CheckJobService. notifyState combines the API 33 notification
 * permission with the "asked_notify" flag that SettingsActivity sets.
 */
package com.melnozo.apps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * إشعارات التحديثات من غير Firebase — بـ JobScheduler + الـ API.
 * المستخدم هياخد إشعار لما يتنزل إصدار أحدث من تطبيق ثبّته من المتجر.
 */
public final class Updater {

    /**
     * Preferences file name used by every helper here and, through prefs, by SettingsActivity.
     */
    static final String PREFS = "zoka_store";
    static final String API = System.getProperty("melnozo.api", "https://app-store.example/api/apps");
    static final int JOB_ID = 4712;
    /**
     * Each schedule call cancels this id, so only JOB_ID remains registered.
     */
    static final int JOB_ID_OLD = 4711;         // الجدولة القديمة — بتتلغي
    /**
     * 15 × 60 × 1000 = 900000 ms. This is both the job period and the freshness window for
     * download records in ownUpdate.
     */
    static final long PERIOD_MS = 15 * 60 * 1000L;
    /**
     * Notification channel id, used on API 26+ and created by post when it is missing.
     */
    static final String CHANNEL = "updates";

    private Updater() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** يقرأ التطبيقات اللي ثبّتها من المتجر: {id: {pkg, vc, at}} */
    static JSONObject downloads(Context c) {
        // A missing key parses as "{}" and corrupt JSON gives a fresh empty object, so callers
        // never receive null.
        try { return new JSONObject(prefs(c).getString("downloads", "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    /** الإصدارات اللي اتعملها إشعار قبل كده: {id: versionCode} */
    static JSONObject notified(Context c) {
        try { return new JSONObject(prefs(c).getString("notified", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /* ══ تسجيل التنزيل ══ */
    static void noteDownload(Context c, String id, String pkg, int code) {
        try {
            // A null or empty id records nothing, and a null pkg is stored as an empty string.
            if (id == null || id.length() == 0) return;
            JSONObject d = downloads(c);
            JSONObject o = new JSONObject();
            o.put("pkg", pkg == null ? "" : pkg);
            o.put("vc", code);
            o.put("at", System.currentTimeMillis()); // وقت التسجيل
            // put replaces any earlier record for the same id, so the latest install wins. The
            // whole map is re-serialized and written back with apply.
            d.put(id, o);
            prefs(c).edit().putString("downloads", d.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** إذن الإشعارات مفتوح ولا لأ (Android 13+ محتاج إذن صريح). */
    static boolean canNotify(Context c) {
        // Below API 33 posting notifications needs no runtime permission, so this returns true.
        if (Build.VERSION.SDK_INT < 33) return true;
        return c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** حالة الإشعارات للعرض في الإعدادات. */
    static String notifyState(Context c) {
        // The asked_notify flag matters only on API 33+ when the permission is missing: true gives
        // "denied" and false gives "unasked".
        if (Build.VERSION.SDK_INT < 33) return "granted";
        if (canNotify(c)) return "granted";
        return prefs(c).getBoolean("asked_notify", false) ? "denied" : "unasked";
    }

    /** يجدول الفحص الدوري ويلغي أي جدولة قديمة بـID تاني. */
    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // The old id is cancelled before the pending check, so upgrading from the old job id
            // never leaves two jobs running.
            try { js.cancel(JOB_ID_OLD); } catch (Throwable ignored) {}
            // A job already pending under JOB_ID is left as it is rather than registered again.
            if (armed(js)) return; // متجدول بالفعل
            // Runs CheckJobService every PERIOD_MS whenever any network is available, and the job
            // is kept across reboots.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, CheckJobService.class))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true) // يفضل بعد إعادة التشغيل
                    .build());
        } catch (Exception ignored) {}
    }

    /** الجوب متجدول فعلاً ولا لأ. */
    private static boolean armed(JobScheduler js) {
        try {
            // API 24+ can look up one job by id. Older releases scan every pending job for JOB_ID.
            if (Build.VERSION.SDK_INT >= 24) return js.getPendingJob(JOB_ID) != null;
            java.util.List<JobInfo> all = js.getAllPendingJobs();
            if (all != null) for (int i = 0; i < all.size(); i++) if (all.get(i).getId() == JOB_ID) return true;
        } catch (Exception ignored) {}
        // Any exception counts as not scheduled, which lets schedule register the job.
        return false;
    }

    /** بيبلّغ حالة الإشعارات الحقيقية + عدد التطبيقات المسجّلة. */
    static void diagNotify(Context c) {
        try {
            String ns = notifyState(c);
            // The message holds the state plus the number of top-level download ids, for example
            // "granted apps=3".
            Diag.send(c, ns + " apps=" + downloads(c).length(), "notify_state", ns, "granted".equals(ns));
        } catch (Exception ignored) {}
    }

    /** بيفحص الـ API ويبعت إشعار لأي تطبيق فيه إصدار أحدث من المتنزّل. */
    static void check(Context c, boolean manual) {
        try {
            JSONObject dl = downloads(c);
            String body = http(API);
            // A non-200 response or an empty fetch ends the check without touching stored state.
            if (body == null) return;
            JSONArray apps = new JSONObject(body).optJSONArray("apps");
            if (apps == null) return;

            JSONObject done = notified(c);
            boolean changed = false;

            /* ── تطبيقات المتجر ── */
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.getJSONObject(i);
                String id = a.optString("id", "");
                // The store's own entry is left to the second pass. Apps that noteDownload never
                // recorded are skipped, so only apps installed from the store are compared.
                if (OWN_ID.equals(id)) continue;
                JSONObject d = dl.optJSONObject(id);
                if (d == null) continue;
                JSONObject latest = a.optJSONObject("latest");
                if (latest == null) continue;
                int local = d.optInt("vc", 0);
                int remote = latest.optInt("versionCode", 0);
                // Posts when the remote code is above both the installed record and the last
                // announced code, and notifications are allowed. Example: local 5, remote 7,
                // notified 6 → post and record 7; the next run sees 7 < 7 false and waits for 8.
                // Without permission nothing is recorded, so the version is announced later.
                if (remote > local && done.optInt(id, 0) < remote && canNotify(c)) {
                    post(c, id, a.optString("name", id), remote);
                    done.put(id, remote); changed = true;
                }
            }

            /* ── تحديث زوكا نفسه — قارن بالإصدار المثبت أو المسجّل في التنزيلات، أيهما أعلى. ── */
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.getJSONObject(i);
                // The second pass handles only the store's own entry, whose baseline is the
                // installed code rather than a store record alone.
                if (!OWN_ID.equals(a.optString("id", ""))) continue;
                JSONObject latest = a.optJSONObject("latest");
                if (latest == null) continue;
                int remote = latest.optInt("versionCode", 0);
                // ownCode returns 0 when the lookup fails, so without a download record any remote
                // code above 0 counts as newer.
                int own = ownCode(c);
                /* إصدار اتنزّل ومتسجّل: نعتبره مثبت. */
                JSONObject ownDownload = dl.optJSONObject(OWN_ID);
                // A recorded download raises the baseline. Example: installed 60, recorded 62,
                // remote 62 → own is 62 and nothing is posted.
                if (ownDownload != null) own = Math.max(own, ownDownload.optInt("vc", 0));
                if (remote > own && done.optInt(OWN_ID, 0) < remote && canNotify(c)) {
                    post(c, OWN_ID, "تطبيقات زوكا", remote);
                    done.put(OWN_ID, remote); changed = true;
                }
            }

            // The map is saved once at the end, and only when something was posted.
            if (changed) prefs(c).edit().putString("notified", done.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static void post(Context c, String id, String name, int code) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // On API 26+ the channel is created only when it does not exist yet, so repeated posts
            // reuse it.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "تحديثات التطبيقات", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("لما ينزل إصدار جديد لتطبيق نزّلته من المتجر");
                nm.createNotificationChannel(ch);
            }
            Intent it = new Intent(c, MainActivity.class);
            it.putExtra("app", id);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // id.hashCode() is both the request code and the notification id. A newer version of
            // the same app therefore replaces its earlier notification and refreshes the intent
            // extras through FLAG_UPDATE_CURRENT.
            PendingIntent pi = PendingIntent.getActivity(c, id.hashCode(), it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle(name + " فيه نسخة جديدة")
             .setContentText("دوس عشان تفتح صفحته في المتجر وتحدّثه")
             .setAutoCancel(true)
             .setContentIntent(pi);
            nm.notify(id.hashCode(), b.build());
        } catch (Exception ignored) {}
    }

    /** GET بسيط — بيرجع النص أو null. */
    static String http(String url) throws Exception {
        // Connect timeout is 15 s and read timeout 20 s. Connection and read exceptions propagate
        // to the caller.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(20000);
        con.setRequestProperty("user-agent", "ZokaApp/" + BuildConfig.VERSION_NAME);
        try {
            // Any status other than 200 returns null. The finally block disconnects on every path.
            if (con.getResponseCode() != 200) return null;
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies the body in 8 KB chunks until read returns no more bytes, then decodes it as
            // UTF-8.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } finally { con.disconnect(); }
    }

    /**
     * Id of this app's own entry in the API list. It is also the key for its download record and
     * its announced code.
     */
    static final String OWN_ID = "melnozo-apps";
    static int ownCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // On API 28+ the long code is cast to int. Any lookup failure returns 0.
            return (int) (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) { return 0; }
    }

    /** بينادي الـ API ويرجّع إصدار زوكا الأحدث لو موجود وأعلى من المثبت فعلاً، وإلا null. */
    static JSONObject ownUpdate(Context c) {
        // Same as the two-argument form with 0 as the extra code, so only the installed code and a
        // recent download record count.
        return ownUpdate(c, 0);
    }

    /** نفس اللي فوق بس بيقبل versionCode إضافي يتحسب كمثبت. */
    static JSONObject ownUpdate(Context c, int extraInstalledCode) {
        try {
            String body = http(API);
            if (body == null) return null;
            JSONArray apps = new JSONObject(body).optJSONArray("apps");
            if (apps == null) return null;
            // The baseline is the larger of the installed code and the code the caller supplies.
            int own = Math.max(ownCode(c), extraInstalledCode);
            /* تنزيل متسجّل من أقل من ربع ساعة: نعتبره مثبت. */
            JSONObject zd = downloads(c).optJSONObject(OWN_ID);
            // Unlike check, a download record counts only if it is younger than PERIOD_MS.
            // Example: vc 63 recorded 10 minutes ago raises own to 63, but one recorded 20 minutes
            // ago is ignored. A missing or zero "at" is skipped.
            if (zd != null && zd.optLong("at", 0) > 0
                    && System.currentTimeMillis() - zd.optLong("at", 0) < PERIOD_MS) {
                own = Math.max(own, zd.optInt("vc", 0));
            }
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.getJSONObject(i);
                // Only the first own entry decides. It returns that entry's latest object
                // when remote > own, and null when latest is missing or not newer.
                if (!OWN_ID.equals(a.optString("id", ""))) continue;
                JSONObject latest = a.optJSONObject("latest");
                if (latest == null) return null;
                int remote = latest.optInt("versionCode", 0);
                if (remote > own) return latest;
                return null;
            }
        } catch (Exception ignored) {}
        // Reached after a network or parse failure, a missing list, or a list with no own
        // entry.
        return null;
    }
}
