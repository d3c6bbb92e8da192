/* Stand-in for Google ID sign-in (com.google.android.libraries.identity.googleid), which only Google's Maven repository serves. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    private final String idToken;
    private GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }
    public static GoogleIdTokenCredential createFrom(Bundle data) { return new GoogleIdTokenCredential(data.getString("id_token")); }
    public String getIdToken() { return idToken; }
}
