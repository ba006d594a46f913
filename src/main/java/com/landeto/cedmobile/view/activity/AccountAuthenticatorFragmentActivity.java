package com.landeto.cedmobile.view.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat activity that answers the AccountManager request that started it: the response
 * handed in under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE gets the result set with
 * {@link #setAccountAuthenticatorResult(Bundle)} when the activity finishes, or a cancel when none
 * was set.
 */
public class AccountAuthenticatorFragmentActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle resultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the activity was not started through AccountManager; then finish()
        // only closes the activity.
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells the waiting request that the authenticator is still working, so it keeps
            // waiting for a result.
            authenticatorResponse.onRequestContinued();
        }
    }

    /**
     * The result handed to the waiting AccountManager request when this activity finishes.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        // May be called at any time before finish(); the last bundle set wins.
        resultBundle = result;
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (resultBundle != null) {
                authenticatorResponse.onResult(resultBundle);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second finish() cannot answer the request again.
            authenticatorResponse = null;
        }
        super.finish();
    }
}
