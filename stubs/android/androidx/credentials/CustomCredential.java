/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
