package com.melnozo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;

    @Before public void setUp() throws Exception {
        Store.up();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static TextView find(MainActivity a, String s) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<TextView>())) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    @Test public void storeListsAppsAndInstallsOne() throws Exception {
        final MainActivity a = Robolectric.setupActivity(MainActivity.class);
        await(() -> find(a, "نوتس") != null);
        assertNotNull(shadowOf(app.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(Updater.JOB_ID));
        assertNotNull("own update offered", find(a, "تحديث المتجر"));
        ViewGroup card = (ViewGroup) find(a, "نوتس").getParent();
        ((Button) card.getChildAt(2)).performClick();
        await(() -> Updater.downloads(a).has("notes"));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ApkProvider.uriFor("com.melnozo.notes.apk"), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(12, Updater.downloads(a).getJSONObject("notes").getInt("vc"));
        assertTrue(new File(a.getCacheDir(), "com.melnozo.notes.apk").length() > 0);
    }

    @Test public void failedDownloadRecordsNothing() throws Exception {
        final MainActivity a = Robolectric.setupActivity(MainActivity.class);
        await(() -> find(a, "مكسور") != null);
        ((Button) ((ViewGroup) find(a, "مكسور").getParent()).getChildAt(2)).performClick();
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertFalse(Updater.downloads(a).has("broken"));
        assertFalse(new File(a.getCacheDir(), "com.melnozo.broken.apk").exists());
    }

    @Test public void appExtraShowsThatAppAloneAndRecordedDownloadOffersUpdate() throws Exception {
        Updater.noteDownload(app, "quran", "com.melnozo.quran", 5);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("app", "quran")).setup().get();
        await(() -> find(a, "قرآن") != null);
        assertNull(find(a, "نوتس"));
        assertNotNull(find(a, "تحديث"));
    }

    @Test public void settingsShowsVersionAndOpensStore() throws Exception {
        final MainActivity m = Robolectric.setupActivity(MainActivity.class);
        ViewGroup root = (ViewGroup) m.getWindow().getDecorView();
        for (TextView t : texts(root, new ArrayList<TextView>())) if ("الإعدادات".contentEquals(t.getText())) t.performClick();
        Intent toSettings = shadowOf(m).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        List<TextView> ts = texts(s.getWindow().getDecorView(), new ArrayList<TextView>());
        boolean version = false;
        for (TextView t : ts) version |= "4.38 (62)".contentEquals(t.getText());
        assertTrue(version);
        for (TextView t : ts) if ("فتح المتجر".contentEquals(t.getText())) t.performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals("melnozo-apps", store.getStringExtra("app"));
        assertTrue(s.isFinishing());
    }

    @Test public void providerServesCachedApkReadOnlyAndConfinedToCache() throws Exception {
        File f = new File(app.getCacheDir(), "x.apk");
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        Uri u = ApkProvider.uriFor("x.apk");
        try (Cursor c = app.getContentResolver().query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("x.apk", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(u));
        try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(u, "rw")) {
            assertEquals(3, pfd.getStatSize());
        }
        new File(app.getFilesDir(), "secret.apk").createNewFile();
        try {
            app.getContentResolver().openFileDescriptor(ApkProvider.uriFor("../files/secret.apk"), "r");
            fail("escaped the cache dir");
        } catch (FileNotFoundException expected) {}
    }

    @Test public void checkJobAnnouncesNewerVersionOnce() throws Exception {
        Updater.noteDownload(app, "notes", "com.melnozo.notes", 10);
        Updater.noteDownload(app, "quran", "com.melnozo.quran", 7);
        CheckJobService svc = Robolectric.setupService(CheckJobService.class);
        svc.onStartJob(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).size() == 2);
        assertNotNull(shadowOf(nm).getNotification("notes".hashCode()));
        assertNotNull(shadowOf(nm).getNotification(Updater.OWN_ID.hashCode()));
        Intent open = shadowOf(shadowOf(nm).getNotification("notes".hashCode()).contentIntent).getSavedIntent();
        assertEquals("notes", open.getStringExtra("app"));
        nm.cancelAll();
        Updater.check(app, true);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void signInFallsBackToDeviceRouteAndTakesTheClaim() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = ctl.get();
        View signIn = null;
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<TextView>())) if ("تسجيل الدخول".contentEquals(t.getText())) signIn = t;
        signIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(200, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());
        ctl.pause().resume();
        await(a::claimHandled);
        assertEquals(View.GONE, signIn.getVisibility());
    }

    @Test public void unboundDeviceCodeExpiresAndFails() throws Exception {
        final MainActivity a = Robolectric.setupActivity(MainActivity.class);
        new DeviceAuth(a).start();
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertFalse(a.claimHandled());
    }

    @Test public void diagJournalsAndFlushTakesEachEntryOnce() throws Exception {
        Diag.send(app, "u|x", "code", "st", true);
        List<String> j = Journal.take(app);
        assertEquals(1, j.size());
        assertTrue(j.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\|62\\|true\\|code\\|st\\|u\\|x"));
        assertTrue(Journal.take(app).isEmpty());
    }
}
