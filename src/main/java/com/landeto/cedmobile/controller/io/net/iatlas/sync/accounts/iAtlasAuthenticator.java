/*
 * Connects the app to Android's AccountManager as the authenticator for
 * AuthConstants.ACCOUNT_TYPE. Adding an account and updating credentials do no checking here: both
 * return an Intent for LoginActivity, which the framework launches. A token request reads the
 * stored password and checks it with the server by opening a session through SessionService. If
 * the server confirms it, the password is returned directly; if the password is rejected or
 * missing, the user is sent back to LoginActivity with the account name filled in. Confirming
 * credentials and editing properties are not supported.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.view.activity.LoginActivity;
import com.landeto.iatlasretro.service.SessionService;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements AbstractAccountAuthenticator for iAtlas
 *
 */
public class iAtlasAuthenticator extends AbstractAccountAuthenticator {

	private static final String LOG_TAG = "iAtlasAuthenticator";

	// Authentication Service context
	private Context context;
    
    public iAtlasAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

    /**
     * Logs each argument on its own info line under LOG_TAG. A null is written as <<null>>, and a
     * Bundle is logged as its keys only, without their values.
     */
    private static void nullSafeLog(String tag, Object... objects) {
        for (Object object : objects) {
            if (object != null) {
                if (object instanceof Bundle) {
                    Log.i(LOG_TAG, "Printing contents of Bundle (" + object.toString() + ")");
                    Bundle bundle = (Bundle) object;
                    for (String key : bundle.keySet()) {
                        Log.i(LOG_TAG, "Key: " + key);
                    }
                } else {
                    Log.i(LOG_TAG, object.toString());
                }
            } else {
                Log.i(LOG_TAG, "<<null>>");
            }
        }
    }

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) throws NetworkErrorException {

        nullSafeLog("addAccount()", response, accountType, authTokenType,
                requiredFeatures, options);

		final Intent intent = new Intent(context, LoginActivity.class);
        // The response goes with the Intent so that LoginActivity can pass the new account's
        // result back to the AccountManager caller. A bundle that holds only KEY_INTENT tells the
        // framework to launch that screen.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("authtokenType", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

		return bundle;
	}
    
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
					throws NetworkErrorException {

        nullSafeLog("getAuthToken()", response, account, authTokenType, options);

		// If the caller requested an authToken type we don't support, then
        // return an error
		if (!authTokenType.equals(AuthConstants.AUTHTOKEN_TYPE)) {
			final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		// Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager accountManager = AccountManager.get(context);
		// The stored password is the credential that gets checked online. A null password skips
		// the server call and falls through to the login prompt below.
		final String password = accountManager.getPassword(account);

		if (password != null) {
            // When the session call returns HTTP 200, the result holds the account name and type,
            // with the password itself as KEY_AUTHTOKEN, and the AccountManager hands this to the
            // caller.
            if (onlineConfirmPassword(account.name, password)) {
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, AuthConstants.ACCOUNT_TYPE);
                result.putString(AccountManager.KEY_AUTHTOKEN, password);
                return result;
            }
		}

		// This is reached when there is no password or the server did not confirm it. The Intent
		// reopens LoginActivity with the username filled in and the response attached, so the
		// login result can complete this pending getAuthToken request.
		final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Only the one supported token type gets a readable label from resources; any other type
		// gives null.
		if (authTokenType.equals(AuthConstants.AUTHTOKEN_TYPE))
			return context.getString(R.string.label);
		else
			return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
        // Reports that the account has none of the requested features, whatever they are.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
					throws NetworkErrorException {
        nullSafeLog("updateCredentials()", response, account, authTokenType, options);

        // As in addAccount, updating credentials is left to LoginActivity, here with the current
        // account name filled in.
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
	}

    /**
     * Checks a username and password by asking the server to create a session with them, and only
     * status 200 counts as success. Any RetrofitError or other exception, such as a network
     * failure or an error status that Retrofit raises as an exception, is logged and gives false.
     * As a result, getAuthToken treats a connection problem the same way as a wrong password.
     */
    private boolean onlineConfirmPassword(String username, String password) {
        boolean didConfirmAuth = false;
    	try {
            iAtlasRestAdapter restAdapter = iAtlasRestAdapter.getInstance();
            SessionService sessionService = restAdapter.create(SessionService.class);
            Response hResponse = sessionService._createSession(username, password, "true");
            int status = hResponse.getStatus();
            if (status == 200) {
                didConfirmAuth = true;
            }
    	} catch(RetrofitError e) {
            DevUtil.logE(e);
        } catch (Exception e) {
            DevUtil.logE(e);
        }

        return didConfirmAuth;
    }
}
