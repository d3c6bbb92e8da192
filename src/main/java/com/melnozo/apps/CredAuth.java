/*
 * Asks Credential Manager for a Google ID token and reports the outcome to a Done callback,
 * emitting Diag events for the environment check, the issued request and each result. start first
 * checks whether Play Services is installed, then builds the request with the web client id from
 * AuthConfig and issues it asynchronously on a private single-thread executor. describe and
 * describeCrash turn a Throwable into a short, bounded string for diagnostics.
 */
package com.melnozo.apps;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Google sign-in through Credential Manager. Only works where Google Play
 *  Services is present; when it is absent we report it via onFail and let the
 *  caller pick another route. Any failure is reported through Done instead of
 *  crashing. */
public final class CredAuth {
    /**
     * onToken receives the raw ID token string; onFail receives a short reason such as
     * no_play_services, type, parse, setup or an exception class name.
     */
    interface Done { void onToken(String idToken); void onFail(String why); }

    /** One length-capped failure string: the exception's simple name + message
     *  and its first few stack frames, each truncated. Pure, no I/O. */
    static String describeCrash(Throwable t) {
        if (t == null) return "null";
        String msg = t.getMessage() == null ? "" : t.getMessage();
        if (msg.length() > 160) msg = msg.substring(0, 160);
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName()).append(": ").append(msg);
        StackTraceElement[] es = t.getStackTrace();
        if (es != null) {
            // Example: a 500-character message is cut to 160, followed by at most five frames,
            // each cut to 90 characters and separated by " | ".
            for (int i = 0, n = Math.min(5, es.length); i < n; i++) {
                String f = es[i].toString();
                if (f.length() > 90) f = f.substring(0, 90);
                sb.append(" | ").append(f);
            }
        }
        return sb.toString();
    }

    /** Truncated "Class: message cause=X @top-frame" for a failed credential
     *  request. Pure, no I/O. */
    static String describe(Throwable t) {
        if (t == null) return "null";
        String msg = t.getMessage() == null ? "" : t.getMessage();
        if (msg.length() > 200) msg = msg.substring(0, 200);
        StackTraceElement[] es = t.getStackTrace();
        // Only the first stack frame is kept, capped at 120 characters; an empty trace leaves
        // nothing after '@'.
        String top = (es != null && es.length > 0) ? es[0].toString() : "";
        if (top.length() > 120) top = top.substring(0, 120);
        Throwable cause = t.getCause();
        // Only the direct cause's class name is added, not its message or deeper causes.
        String causeTag = (cause != null) ? " cause=" + cause.getClass().getSimpleName() : "";
        return t.getClass().getSimpleName() + ": " + msg + causeTag + " @" + top;
    }

    private final Activity act;
    /**
     * Credential Manager callbacks run on this executor's single thread, so outcomes from the
     * callback reach Done off the caller's thread.
     */
    private final Executor exec = Executors.newSingleThreadExecutor();

    CredAuth(Activity act) { this.act = act; }

    /** Asynchronously requests a Google ID token credential; reports exactly one
     *  outcome through Done and a diag event for each outcome. */
    void start(final Done done) {
        boolean gms = false;
        int vc = 0;
        // getPackageInfo throws when the package is not installed, leaving gms false and vc at 0.
        try { vc = act.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode; gms = true; }
        catch (Throwable t) { /* Play Services not installed */ }
        try {
            Diag.send(act, "play services present=" + gms + " v" + vc, "auth_env", "", gms);
            // In this branch and in the setup catch below, Done is called synchronously on the
            // caller's thread.
            if (!gms) { done.onFail("no_play_services"); return; }
            // Without the authorized-accounts filter every Google account on the device is
            // offered, and with auto-select off the user must choose one.
            GetGoogleIdOption opt = new GetGoogleIdOption.Builder()
                    .setServerClientId(AuthConfig.WEB_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .build();
            final GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
            CredentialManager cm = CredentialManager.create(act);
            // Route marker and heartbeat before the request is issued.
            Diag.send(act, "credential_manager", "auth_route", "credman", false);
            Diag.send(act, "issued", "heartbeat", "credman_issued", true);
            cm.getCredentialAsync(act, req, new CancellationSignal(), exec, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse resp) {
                    try {
                        String type = resp.getCredential().getType();
                        // A token is accepted only when the type names a Google ID token and the
                        // credential is a CustomCredential, whose data bundle createFrom parses.
                        if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(type)
                                && resp.getCredential() instanceof CustomCredential) {
                            CustomCredential c = (CustomCredential) resp.getCredential();
                            GoogleIdTokenCredential tok = GoogleIdTokenCredential.createFrom(c.getData());
                            Diag.send(act, "credman ok", "auth_result", "", true);
                            done.onToken(tok.getIdToken());
                        } else {
                            Diag.send(act, "credman type=" + type, "auth_result", "", false);
                            done.onFail("type");
                        }
                    } catch (Throwable t) {
                        Diag.send(act, describe(t), "auth_result", "parse", false);
                        done.onFail("parse");
                    }
                }
                @Override public void onError(GetCredentialException e) {
                    Diag.send(act, describe(e), "auth_result", "error", false);
                    // The reason passed on is the exception's simple class name, so callers can
                    // tell failure kinds apart by name.
                    done.onFail(e == null ? "error" : e.getClass().getSimpleName());
                }
            });
        } catch (Throwable t) {
            Diag.send(act, describe(t), "auth_result", "setup", false);
            done.onFail("setup");
        }
    }
}
