/*
 * Builds a settings screen entirely in code. The screen is a scrolling column with a version card,
 * a notification-status card, and buttons to turn on update notifications, open the store,
 * uninstall the app and go back. onCreate creates the notifyLine label, and onResume, which
 * Android calls after it, fills the label through refreshNotify, so the text is re-read each time
 * the screen returns to the front. The notification button goes through askNotifications, which
 * asks for the runtime permission at most once and otherwise opens system settings. The uninstall
 * button goes through a confirmation dialog before remove launches the system uninstall screens.
 */
package com.melnozo.apps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * شاشة إعدادات تطبيقات زوكا: الإصدار، إشعارات التحديثات، فتح المتجر،
 * وإلغاء تثبيت تطبيقات زوكا من الجهاز.
 */
public class SettingsActivity extends Activity {

    /**
     * Colors are packed ARGB ints, with alpha in the top byte. The 0xFF values are opaque, and the
     * back button later uses 0x00000000 for a fully transparent fill.
     */
    static final int BG   = 0xFF07070A;
    static final int INK  = 0xFF14100A;
    static final int GOLD = 0xFFE9C25A;
    static final int RED  = 0xFFFF6B6B;
    static final int DIM  = 0xFF9AA0A6;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // The ScrollView is the content root and holds exactly one child, the column c, so the
        // column can scroll when it is taller than the screen.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is 22dp, converted to pixels for the current screen density; top and
        // bottom padding use 28dp.
        int p = dp(22);
        c.setPadding(p, dp(28), p, dp(28));
        sv.addView(c);

        TextView title = text("إعدادات التطبيق", 24, GOLD, true);
        c.addView(title);
        TextView sub = text("تطبيقات زوكا", 14, DIM, false);
        sub.setPadding(0, dp(6), 0, dp(18));
        c.addView(sub);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card background has a near-black fill, 18dp corners and a 1dp outline in white at
        // alpha 0x33.
        card.setBackground(round(0xFF111114, 18, 0x33FFFFFF));
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        card.addView(text("الإصدار", 13, DIM, false));
        // versionLine never returns an empty string, because it substitutes fixed values when the
        // package lookup gives nothing.
        TextView ver = text(versionLine(), 18, 0xFFF2F2F2, true);
        ver.setPadding(0, dp(4), 0, 0);
        card.addView(ver);
        c.addView(card);

        /* ── إشعارات التحديثات ── */
        LinearLayout nc = new LinearLayout(this);
        nc.setOrientation(LinearLayout.VERTICAL);
        nc.setBackground(round(0xFF111114, 18, 0x33FFFFFF));
        nc.setPadding(dp(16), dp(16), dp(16), dp(16));
        nc.addView(text("إشعارات التحديثات", 13, DIM, false));
        // Kept in a field so refreshNotify can change it later. It starts empty and gets its text
        // in onResume.
        notifyLine = text("", 18, 0xFFF2F2F2, true);
        notifyLine.setPadding(0, dp(4), 0, 0);
        nc.addView(notifyLine);
        // Full width and content height. The 12dp top margin separates this card from the version
        // card.
        LinearLayout.LayoutParams ncLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ncLp.topMargin = dp(12); nc.setLayoutParams(ncLp);
        c.addView(nc);

        Button turnOn = button("تشغيل إشعارات التحديثات", 0xFF1A1A1F, GOLD, 0x33FFFFFF);
        turnOn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { askNotifications(); }
        });
        c.addView(turnOn);

        Button store = button("فتح المتجر", GOLD, INK, 0);
        store.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The "app" extra carries the store's own id. CLEAR_TOP removes the
                // activities above an existing MainActivity in the task instead of stacking a new
                // copy.
                Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                i.putExtra("app", Updater.OWN_ID);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish runs only when startActivity did not throw. A failed launch is swallowed
                // and the screen stays open.
                try { startActivity(i); finish(); } catch (Exception e) {}
            }
        });
        c.addView(store);

        Button del = button("إلغاء التثبيت", 0xFF2A1013, RED, 0x55FF6B6B);
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirm(); }
        });
        c.addView(del);

        TextView note = text("هيتشال تطبيق زوكا من الموبايل. حسابك والتطبيقات اللي في المتجر مش هيتأثروا.", 13, DIM, false);
        note.setPadding(0, dp(10), 0, dp(18));
        c.addView(note);

        // A transparent fill with stroke 0 means round draws no outline, so only the dim label
        // shows.
        Button back = button("رجوع", 0x00000000, DIM, 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        c.addView(back);

        setContentView(sv);
    }

    /**
     * Reads this package's version name and code. On API 28+ the long code is cast to int; older
     * releases use the int field. Any exception keeps the empty name and zero code.
     */
    private String versionLine() {
        String name = ""; int code = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pi.versionName != null) name = pi.versionName;
            if (Build.VERSION.SDK_INT >= 28) code = (int) pi.getLongVersionCode();
            else code = pi.versionCode;
        } catch (Exception e) {}
        // An empty name and a zero code fall back to BuildConfig, so a failed lookup shows "4.38
        // (62)". A real name "5.0" with code 70 shows "5.0 (70)".
        if (name.length() == 0) name = BuildConfig.VERSION_NAME;
        if (code == 0) code = BuildConfig.VERSION_CODE;
        return name + " (" + code + ")";
    }

    /**
     * The negative button's empty listener only lets the dialog close. remove is reached from the
     * positive button alone.
     */
    private void confirm() {
        new AlertDialog.Builder(this)
            .setTitle("إلغاء التثبيت")
            .setMessage("هتشيل تطبيق زوكا من الموبايل؟ التطبيقات اللي ثبّتها من المتجر هتفضل على الجهاز.")
            .setNegativeButton("رجوع", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {} })
            .setPositiveButton("إلغاء التثبيت", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { remove(); } })
            .show();
    }

    /** يفتح شاشة إزالة التثبيت للتطبيق ده، ولو فشلت يفتح صفحة التطبيق في الإعدادات. */
    private void remove() {
        String pkg = getPackageName();
        android.net.Uri pu = android.net.Uri.parse("package:" + pkg);
        // Two uninstall intents aimed at this package through the "package:" URI, tried in order.
        Intent[] attempts = new Intent[]{
            new Intent(Intent.ACTION_DELETE, pu),                 // شاشة إزالة التثبيت المباشرة
            new Intent(Intent.ACTION_UNINSTALL_PACKAGE, pu)       // بديل لو الأولى فشلت
        };
        for (Intent i : attempts) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The first intent whose startActivity does not throw is reported as launched and ends
            // the method. An exception moves on to the next intent.
            try { startActivity(i); Diag.send(this, "package:" + pkg, "unin_native", "launched", true); return; }
            catch (Exception e) {}
        }
        // Reached only when both launches threw. It reports the failure, shows a long toast, then
        // tries the app details page in system settings and ignores that failure too.
        Diag.send(this, "package:" + pkg, "unin_native", "failed", false);
        Toast.makeText(this, "مش قادر أفتح شاشة إزالة التثبيت على الجهاز ده", Toast.LENGTH_LONG).show();
        try {
            Intent st = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pu);
            st.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(st);
        } catch (Exception ignored) {}
    }

    /* ══ إشعارات التحديثات ══ */
    private static final int NOTIF_REQ = 71;
    /**
     * Null until onCreate assigns it, which refreshNotify checks before using it.
     */
    private TextView notifyLine;

    @Override protected void onResume() {
        super.onResume();
        // Re-reading on every resume picks up permission changes the user made in system settings
        // while this screen was hidden.
        refreshNotify();
    }

    /**
     * Only results for request code NOTIF_REQ (71) are handled. The outcome is re-read through
     * Updater.notifyState rather than taken from res, then reported along with whether it equals
     * "granted".
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != NOTIF_REQ) return;
        String ns = Updater.notifyState(this);
        Diag.send(this, ns, "notify_ask", ns, "granted".equals(ns));
        refreshNotify();
    }

    private void refreshNotify() {
        if (notifyLine == null) return;
        String st = Updater.notifyState(this);
        String txt;
        // Maps the states notifyState returns: "granted", "denied", and any other value, which
        // covers "unasked".
        if ("granted".equals(st)) txt = "شغالة";
        else if ("denied".equals(st)) txt = "مقفولة — تفتحها من إعدادات الموبايل";
        else txt = "لسه ما اتطلبتش";
        notifyLine.setText(txt);
        // Each refresh also reports the current state and the recorded app count through
        // Updater.diagNotify.
        Updater.diagNotify(this); // يبلّغ الحالة الفعلية
    }

    private void askNotifications() {
        String st = Updater.notifyState(this);
        // The system dialog is requested only on API 33+ without the permission, and only while
        // the shared "asked_notify" flag is false. Example: the first tap on API 33 sets the flag
        // and shows the dialog; a later tap sees the flag and opens settings instead.
        if (!"granted".equals(st) && Build.VERSION.SDK_INT >= 33
                && !Updater.prefs(this).getBoolean("asked_notify", false)) {
            // The flag is stored before the request, so notifyState reports "denied" rather than
            // "unasked" from then on, even if the dialog is dismissed.
            Updater.prefs(this).edit().putBoolean("asked_notify", true).apply();
            // A request that does not throw returns early. An exception falls through to
            // openNotifySettings.
            try { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_REQ); return; }
            catch (Exception e) {}
        }
        openNotifySettings();
    }

    private void openNotifySettings() {
        android.net.Uri pu = android.net.Uri.parse("package:" + getPackageName());
        try {
            Intent i;
            // API 26+ has a per-app notification settings screen keyed by EXTRA_APP_PACKAGE. Older
            // releases open the general app details page.
            if (Build.VERSION.SDK_INT >= 26) {
                i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pu);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Diag.send(this, "notify_settings", "notify_open", "opened", true);
        } catch (Exception e) {
            // After a failure, one more attempt is made with the app details page; its own failure
            // is ignored.
            Diag.send(this, "notify_settings", "notify_open", "failed", false);
            try {
                Intent f = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pu);
                f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(f);
            } catch (Exception ignored) {}
        }
    }

    // helpers
    private int dp(int d) { return dp(this, d); }
    private TextView text(String s, int sp, int color, boolean bold) { return text(this, s, sp, color, bold); }
    private GradientDrawable round(int color, int radiusDp, int strokeCol) { return round(this, color, radiusDp, strokeCol); }
    private Button button(String label, int fill, int textCol, int stroke) { return button(this, label, fill, textCol, stroke); }
    // Shared with MainActivity, which builds its screen the same way.
    static int dp(Context x, int d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, x.getResources().getDisplayMetrics()); }
    /**
     * sp is passed to setTextSize, which treats it as scaled pixels. The if guards only
     * setTypeface; setGravity(START) runs for every label.
     */
    static TextView text(Context x, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(x); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.START); return t;
    }
    /**
     * The radius is given in dp. A stroke color of exactly 0 draws no outline; any other value
     * draws a 1dp outline in that color.
     */
    static GradientDrawable round(Context x, int color, int radiusDp, int strokeCol) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(x, radiusDp));
        if (strokeCol != 0) g.setStroke(dp(x, 1), strokeCol); return g;
    }
    /**
     * Each button is full width and wraps its height, with a 12dp top margin so stacked buttons
     * are evenly spaced. setAllCaps(false) keeps labels exactly as written.
     */
    static Button button(Context x, String label, int fill, int textCol, int stroke) {
        Button b = new Button(x); b.setText(label); b.setTextSize(17); b.setTextColor(textCol);
        b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(round(x, fill, 16, stroke));
        b.setPadding(dp(x, 8), dp(x, 14), dp(x, 8), dp(x, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(x, 12); b.setLayoutParams(lp); return b;
    }
}
