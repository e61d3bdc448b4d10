// Stand-in for Google Sign-In's GoogleSignIn. There is no sign-in screen: the intent from
// getSignInIntent (action ACTION_SIGN_IN, scope URIs as the String[] extra EXTRA_SCOPES) comes
// back as the result data, and getSignedInAccountFromIntent grants exactly those scopes. The
// account is kept in the app's SharedPreferences "stub_google_sign_in".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "com.google.android.gms.auth.extra.SCOPES";
    private static final String PREFERENCES = "stub_google_sign_in";
    private static final String KEY_SCOPES = "granted_scopes";

    // getSignedInAccountFromIntent has no Context, so the last one seen is kept to save the account.
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        remember(activity);
        return new GoogleSignInClient(options);
    }

    /** Null until a sign-in result has been turned into an account. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        Set<String> uris = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getStringSet(KEY_SCOPES, null);
        return uris == null ? null : new GoogleSignInAccount(toScopes(uris));
    }

    /**
     * Succeeds, already complete, for an intent carrying EXTRA_SCOPES, and saves the account.
     * Null data or data without the extra fails with an ApiException (SIGN_IN_REQUIRED).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String[] uris = data == null ? null : data.getStringArrayExtra(EXTRA_SCOPES);
        if (uris == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No sign-in result")));
        }
        Set<String> uriSet = new LinkedHashSet<String>(Arrays.asList(uris));
        Context context;
        synchronized (GoogleSignIn.class) {
            context = appContext;
        }
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putStringSet(KEY_SCOPES, uriSet).commit();
        }
        return Tasks.forResult(new GoogleSignInAccount(toScopes(uriSet)));
    }

    private static synchronized void remember(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static Set<Scope> toScopes(Set<String> uris) {
        Set<Scope> scopes = new LinkedHashSet<Scope>();
        for (String uri : uris) {
            scopes.add(new Scope(uri));
        }
        return scopes;
    }
}
