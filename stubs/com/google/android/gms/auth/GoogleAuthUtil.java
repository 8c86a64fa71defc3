// Stand-in for Play Services' OAuth tokens (play-services-auth-base), which need the Play Services app: a
// plain local sign-in. A Google account that the device's AccountManager holds gets a token, the same one
// for the same scope until it is cleared; any other account is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> sTokens = new HashMap<>();

    public static synchronized String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = account.name + " " + scope;
        if (!sTokens.containsKey(key)) {
            sTokens.put(key, UUID.randomUUID().toString());
        }
        return sTokens.get(key);
    }

    public static synchronized void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        sTokens.values().remove(token);
    }
}
