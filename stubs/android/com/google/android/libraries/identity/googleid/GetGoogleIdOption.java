/* Stand-in for Google ID sign-in (com.google.android.libraries.identity.googleid), which only Google's Maven repository serves. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    public static class Builder {
        public Builder setServerClientId(String id) { return this; }
        public Builder setFilterByAuthorizedAccounts(boolean filter) { return this; }
        public Builder setAutoSelectEnabled(boolean auto) { return this; }
        public GetGoogleIdOption build() { return new GetGoogleIdOption(); }
    }
}
