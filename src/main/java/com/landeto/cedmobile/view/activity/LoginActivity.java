/*
 * Shows the login screen, or a splash screen on a first launch, inside one generic fragment
 * container under a logo toolbar. On a fresh creation, isFirstAppLaunch picks the fragment, and an
 * SSO failure alert is shown first when the intent says SSO failed. Back removes an open info
 * overlay and its mask before popping the back stack.
 */
package com.landeto.cedmobile.view.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.view.fragment.info.InfoFragmentTabFragment;
import com.landeto.cedmobile.view.fragment.info.SplashFragment;
import com.landeto.cedmobile.view.fragment.login.LoginFragment;
import com.landeto.cedmobile.view.fragment.template.ModalMaskFragment;

public class LoginActivity extends AccountAuthenticatorFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment);

        // Set the View*
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_connected_new_2x);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // A recreated activity gets its fragments back from the fragment manager, so adding one
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            if (isFirstAppLaunch()) {
                getSupportFragmentManager().beginTransaction().add(R.id.generic_fragment_container, new SplashFragment()).commit();
            } else {
                Bundle extras = getIntent().getExtras();
                // CentralFragmentActivity sends SSOsuccess=false when the offline token doesn't
                // match the stored session; with no such key, no alert is shown.
                if( extras != null && extras.containsKey("SSOsuccess")
                            && !extras.getBoolean("SSOsuccess") ) {
                    // SSO login failure alert
                    AuthUtil.showAuthAlert(this, R.string.alert_sso_failed_title, R.string.alert_sso_failed_msg);
                }
                getSupportFragmentManager().beginTransaction().add(R.id.generic_fragment_container, new LoginFragment()).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The info fragment and its modal mask are removed in one transaction, and the info action
        // is made visible again.
        if (fragmentManager.findFragmentByTag("infoFragment") != null) {
            InfoFragmentTabFragment infoFragmentTabFragment =  (InfoFragmentTabFragment) fragmentManager.findFragmentByTag("infoFragment");
            ModalMaskFragment modalMaskFragment = (ModalMaskFragment) fragmentManager.findFragmentByTag("modalMask");

            this.getSupportFragmentManager().beginTransaction()
                    .remove(infoFragmentTabFragment)
                    .remove(modalMaskFragment)
                    .commit();

            findViewById(R.id.info_action).setVisibility(View.VISIBLE);

        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With a last user and the flag set, this returns true; otherwise it returns the stored flag,
     * after writing false when a last user exists.
     */
    private boolean isFirstAppLaunch() {
        if(AppConfig.getLastUser() != null && AppConfig.getFirstLaunch()) {
            return true;
        }
        //this is to be put in the splash screen at the end of it
        if (AppConfig.getLastUser() != null) {
            AppConfig.setFirstLaunch(false);
        }
        return AppConfig.getFirstLaunch();

    }

}
