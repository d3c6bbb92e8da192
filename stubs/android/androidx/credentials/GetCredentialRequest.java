/* Stand-in for Credential Manager (androidx.credentials), which only Google's Maven repository serves: no accounts here. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;
    private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();
        public Builder addCredentialOption(CredentialOption option) { options.add(option); return this; }
        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}
