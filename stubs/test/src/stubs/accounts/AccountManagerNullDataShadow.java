/*
 * Stand-in for the device's account store where Robolectric's ShadowAccountManager differs from
 * it: the platform keeps an account whose user data holds null values, the shadow throws on them.
 * This shadow leaves such keys unset, as a null value reads back the same.
 */
package stubs.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class AccountManagerNullDataShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle kept = null;
        if (userdata != null) {
            kept = new Bundle();
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) {
                    kept.putString(key, String.valueOf(userdata.get(key)));
                }
            }
        }
        return super.addAccountExplicitly(account, password, kept);
    }
}
