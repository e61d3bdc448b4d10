// Stand-in for Google Sign-In's GoogleSignInClient: gives the sign-in intent, which carries the
// requested scope URIs (see GoogleSignIn for the result contract).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        String[] uris = new String[options.scopes.size()];
        int i = 0;
        for (Scope scope : options.scopes) {
            uris[i++] = scope.getScopeUri();
        }
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_SCOPES, uris);
    }
}
