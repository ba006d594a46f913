/*
 * Reads the one app account of AuthConstants.ACCOUNT_TYPE from the Android AccountManager and
 * gives access to its name, its password and its stored OAuth user data. Each call looks the
 * account up again through the application context, so callers see the account store as it is now.
 * The credential getters throw NoRegisteredUserException when no such account exists, while the
 * OAuth getters log that case and return null.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;

/**
 * static convenience methods to handle username/password credentials retrieval
 */
public class AccountUtil {

    public static boolean hasAccount() {
        AccountManager accountManager = getAccountManager();
        final Account[] account =
                accountManager.getAccountsByType(AuthConstants.ACCOUNT_TYPE);

        return (account.length >= 1);
    }

    /**
     * When several accounts of the type exist, this returns the first one the AccountManager
     * lists. When there are none, it throws NoRegisteredUserException.
     */
    public static Account getAccount() throws NoRegisteredUserException {
        AccountManager accountManager = getAccountManager();
        final Account[] account = accountManager.getAccountsByType(AuthConstants.ACCOUNT_TYPE);
        if (account.length == 0) {
            throw new NoRegisteredUserException();
        }
        return account[0];
    }

    public static String getUsername() throws NoRegisteredUserException {
        return getAccount().name;
    }

    public static String getPassword() throws NoRegisteredUserException {
        AccountManager accountManager = getAccountManager();
        return accountManager.getPassword(getAccount());
    }

    private static AccountManager getAccountManager() {
        return AccountManager.get(App.getContext());
    }

    /**
     * The token is kept in the account's user data under PARAM_OAUTH_TOKEN, not as an
     * AccountManager auth token. A null result means there is no account or no stored value.
     */
    public static String getOAuthToken() {
        try {
            AccountManager accountManager = getAccountManager();
            return accountManager.getUserData(getAccount(), AuthConstants.PARAM_OAUTH_TOKEN);
        } catch (NoRegisteredUserException e) {
            DevUtil.logE(e);
            return null;
        }
    }

    public static String getOAuthTokenSecret() {
        try {
            AccountManager accountManager = getAccountManager();
            return accountManager.getUserData(getAccount(), AuthConstants.PARAM_OAUTH_TOKEN_SECRET);
        } catch (NoRegisteredUserException e) {
            DevUtil.logE(e);
            return null;
        }
    }
}
