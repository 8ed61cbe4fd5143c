// Stand-in for Google Play services' GoogleAuthUtil, which no registry here serves: hands on to Android's AccountManager
// for "com.google" accounts and their tokens; a missing token asks for consent through ACTION_GRANT_CONSENT.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleAuthUtil {

    public static final String ACTION_GRANT_CONSENT = "com.google.android.gms.auth.GRANT_CONSENT";
    public static final String EXTRA_ACCOUNT_NAME = AccountManager.KEY_ACCOUNT_NAME;
    public static final String EXTRA_SCOPE = "scope";

    private static final String ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Only a token already cached in AccountManager is returned. The Play services
                // GoogleAuthUtil can fetch a new one, where this stub asks for consent instead.
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    Intent consent = new Intent(ACTION_GRANT_CONSENT)
                            .putExtra(EXTRA_ACCOUNT_NAME, accountName)
                            .putExtra(EXTRA_SCOPE, scope);
                    throw new UserRecoverableAuthException("NeedPermission", consent);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
