/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import java.util.concurrent.Executor;

public class CredentialManager {
    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /** No Google account is on offer here: reports "no credential" through the executor. */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(new Runnable() {
            @Override public void run() { callback.onError(new NoCredentialException("no credentials available")); }
        });
    }
}
