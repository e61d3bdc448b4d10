// Stand-in for Google Sign-In's GoogleSignInAccount: a fixed test user and the granted scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(Set<Scope> grantedScopes) {
        this.grantedScopes = grantedScopes;
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<Scope>(grantedScopes);
    }

    public String getEmail() {
        return "stub.user@example.com";
    }

    public String getDisplayName() {
        return "Stub User";
    }
}
