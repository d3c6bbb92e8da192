/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

public abstract class CredentialOption {}
