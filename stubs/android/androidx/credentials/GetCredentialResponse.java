/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;
    public GetCredentialResponse(Credential credential) { this.credential = credential; }
    public Credential getCredential() { return credential; }
}
