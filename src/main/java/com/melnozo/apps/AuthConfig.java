/*
 * Holds the two OAuth client ids used for Google sign-in and derives the redirect URI from the
 * second.
 */
package com.melnozo.apps;

/** Google identity configuration for sign-in.
 *
 *  WEB_CLIENT_ID is the OAuth web client used as the server client id for the
 *  Google ID token request. GOOGLE_CLIENT_ID is the client whose reversed id
 *  forms the OAuth redirect scheme. */
public final class AuthConfig {
    static final String WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    static final String GOOGLE_CLIENT_ID =
            "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com";

    static String redirect() {
        String id = GOOGLE_CLIENT_ID;
        String scheme;
        // Example: "abc.apps.googleusercontent.com" becomes
        // "com.googleusercontent.apps.abc:/oauth2redirect"; an id without that suffix is used
        // unchanged as the scheme.
        if (id.endsWith(".apps.googleusercontent.com")) {
            String head = id.substring(0, id.length() - ".apps.googleusercontent.com".length());
            scheme = "com.googleusercontent.apps." + head;
        } else {
            scheme = id;
        }
        return scheme + ":/oauth2redirect";
    }

    private AuthConfig() {}
}
