/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);
    void onError(E e);
}
