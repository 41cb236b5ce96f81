// Stand-in for Google Play services' GoogleAccountCredential (no registry serves it; Google sign-in
// can't be had): keeps the selected account name, offers the framework's account chooser for Google
// accounts and, as the HttpRequestInitializer the Drive client takes, adds nothing to requests.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    public static final String ACCOUNT_TYPE = "com.google";

    private String selectedAccountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public String getSelectedAccountName() {
        return selectedAccountName;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        selectedAccountName = accountName;
        return this;
    }

    public Intent newChooseAccountIntent() {
        Account selected = selectedAccountName == null ? null : new Account(selectedAccountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[]{ACCOUNT_TYPE},
                null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
        // No token: the local Drive stand-in (transport.HttpTransportProvider) needs no authorization.
    }
}
