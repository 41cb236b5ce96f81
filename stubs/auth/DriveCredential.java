// Stand-in for the app's Google Drive sign-in credential (Google sign-in can't be had): the plain
// GoogleAccountCredential stand-in, which keeps the chosen account name and offers the account chooser.
package auth;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

public class DriveCredential extends GoogleAccountCredential {
    public static DriveCredential getInstance(Context context, Collection<String> scopes) {
        return new DriveCredential();
    }
}
