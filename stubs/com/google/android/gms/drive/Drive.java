// Stand-in for the Google Drive Android API's Drive: scopes and client factories. The resource
// client keeps the app folder on this device (see DriveResourceClient).
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Activity activity, GoogleSignInAccount account) {
        checkAccount(account);
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        checkAccount(account);
        Context context = activity.getApplicationContext();
        return new DriveResourceClient(context != null ? context : activity);
    }

    private static void checkAccount(GoogleSignInAccount account) {
        if (account == null) {
            throw new NullPointerException("account must not be null");
        }
    }
}
