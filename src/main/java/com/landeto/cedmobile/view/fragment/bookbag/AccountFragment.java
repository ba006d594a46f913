/*
 * Shows the signed-in user's account screen. It fills in the display name and initials, the
 * username (left blank for SSO users) and the app version and build. The info button navigates to
 * the info fragment. The logout button asks for confirmation; on confirm the device accounts are
 * removed, cookies are cleared, and the app navigates to login and finishes the hosting activity.
 * The fragment registers as a notifications observer in onResume and unregisters in onStop. The
 * screen view is recorded with the authentication type in onCreateView, onViewCreated and
 * onResume.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.notifications.MHEUserNotificationManager;
import com.landeto.cedmobile.controller.notifications.NotificationsObserver;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;

import retrofit.RetrofitError;

public class AccountFragment extends Fragment implements NotificationsObserver {

    public static final String ACCOUNT_FRAGMENT = "accountFragment";
    private static final String TAG = AccountFragment.class.getSimpleName();

    private static final int SWIPE_MIN_DISTANCE = 40;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    public static final int ALERTS_SELECTED = 2;
    public static final int INFO_SELECTED = 1;
    public static final int ACCOUNT_CLOSE = 0;
    public static final String TITLE = "Account";

    /**
     * Member variable containing the root view
     */
    private View rootView;

    /**
     * When true, onAttach runs setupAccount. onViewCreated clears it before it does the same setup
     * itself.
     */
    private boolean pendingSetup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent. The reference is held until onDestroyView clears it.
        rootView = inflater.inflate(R.layout.account_fragment, null);

        Analytics.trackScreenView(getActivity(), AnalyticsEnums.AnalyticsView.SETTINGS, AppConfig.getAuthenticationType().getValue());

        return rootView;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        pendingSetup = false;
        // The views are filled in here, once the view hierarchy exists, using the context of the
        // created view.
        setupAccount(view.getContext(), rootView);
        Analytics.trackScreenView(getActivity(), AnalyticsEnums.AnalyticsView.SETTINGS, AppConfig.getAuthenticationType().getValue());
    }

    @Override
    public void onAttach(@androidx.annotation.NonNull Context context) {
        super.onAttach(context);
        if (pendingSetup) {
            pendingSetup = false;
            // This uses the stored rootView, so it relies on the view having been created earlier.
            setupAccount(context, rootView);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupAccount(Context context, View view) {

        TextView accountGivenName = (TextView) view.findViewById(R.id.account_given_name);
        TextView accountInitials = (TextView) view.findViewById(R.id.account_initials);
        TextView accountUsername = (TextView) view.findViewById(R.id.account_username);
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);
        Button logoutBtn = (Button) view.findViewById(R.id.account_logout_button);

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time because the fragment can be detached while the button is
                // still visible. The dialog needs a live activity.
                if (getActivity() != null) {
                    promptUserLogout(getActivity());
                }
            }
        });

        Button infoBtn = (Button) view.findViewById(R.id.account_info_button);
        // Raised above the sibling views so that overlapping views do not catch its touches first.
        infoBtn.bringToFront();
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on info button");
                actionToInfo();
            }
        });
        try {
            // Both name and initials are blank when there is no given name.
            if (AppConfig.getUserGivenName() != null) {
                accountGivenName.setText(String.format("%s %s", AppConfig.getUserGivenName(), AppConfig.getUserFamilyName()));
                // A missing or empty given or family name contributes no initial.
                String givenName = AppConfig.getUserGivenName();
                String familyName = AppConfig.getUserFamilyName();
                // For example, given name "Ana" and family name "Ruiz" give "AR". A null family
                // name gives just "A".
                accountInitials.setText(String.format("%s%s", givenName.isEmpty() ? "" : givenName.substring(0, 1),
                        (familyName == null || familyName.isEmpty()) ? "" : familyName.substring(0, 1)));
            } else {
                accountGivenName.setText("");
                accountInitials.setText("");
            }
            //if not using sso then show username in account screen
            if (!AuthUtil.isSSOUser()) {
                accountUsername.setText(AppConfig.getLastUser());
            } else {
                //if using sso do not show username
                accountUsername.setText("");
            }

            Activity parent = getActivity();
            if (parent != null) {
                // The returned info is not used. If the lookup throws NameNotFoundException, the
                // rest of the block, including the version line, is skipped.
                parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0);
            } else {
                Log.e(TAG, "[logoutBtn.setOnClickListener] no reference to activity for logout to use!");
            }

            // This shows text such as "2.3.1 build 45", from the version name and code that
            // DevUtil reads.
            appVersion.setText(String.format("%s build %s", DevUtil.getAppVersionName(context), DevUtil.getAppVersionCode(context)));

            AccountManager am = AccountManager.get(App.getContext());
            // The session data read here is not used. AccountUtil.getAccount throws
            // NoRegisteredUserException when no account is registered; that is caught below, and
            // the fields already set are kept.
            am.getUserData(AccountUtil.getAccount(), "PARAM_SESSION_ID");

        } catch (NoRegisteredUserException nre) {
            Log.e(this.getClass().getName(), "NoRegisteredUserException");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreenView(getActivity(), AnalyticsEnums.AnalyticsView.SETTINGS, AppConfig.getAuthenticationType().getValue());

        MHEUserNotificationManager notificationManager = MHEUserNotificationManager.getInstance();
        // The notification manager is seeded with the stored last-modified time before this
        // fragment registers and the remote check is made.
        notificationManager.setLocalModifiedMilliseconds(AppConfig.getNotificationLastModified());
        // Registration is paired with the unregister in onStop, so this fragment receives
        // callbacks only while it is between onResume and onStop.
        notificationManager.registerObserver(this);

        notificationManager.hasRemoteNotifications();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login, menu);
        // The shared login menu is inflated, but its login group is hidden on this screen.
        menu.setGroupVisible(R.id.login_menu_group, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // The Up button acts like Back. The item is still passed on to super.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        MHEUserNotificationManager.getInstance().unregisterObserver(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewNotification(long milliseconds) {
    }

    private void goToLogin(Activity parent) {
        // Navigation runs first, while the fragment can still reach its NavController. Then the
        // hosting activity is finished so it does not stay behind the login screen.
        actionToLogin();
        parent.finish();
    }

    /**
     * Shows an alert dialog asking the user to confirm intent to log out.
     */
    private void promptUserLogout(final Activity parent) {
        new MaterialAlertDialogBuilder(parent)
                .setTitle(R.string.alert_title_signout)
                .setMessage(R.string.alert_msg_signout)
                .setPositiveButton(R.string.alert_logout_positive, logoutClickListener(parent))
                .setNegativeButton(R.string.misc_cancel, null)
                .create()
                .show();
    }

    private DialogInterface.OnClickListener logoutClickListener(final Activity parent) {
        // Runs when the user confirms the logout dialog.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    AccountManager.get(parent);

                    // AccountUtil.getAccount throws NoRegisteredUserException when no account
                    // exists. In that case the catch goes straight to login without trying to
                    // remove any account.
                    AccountUtil.getAccount();

                    AccountManager.get(AccountFragment.this.getActivity()).getUserData(AccountUtil.getAccount(),
                            "PARAM_SESSION_ID");

                    // Removal is requested with a callback. Cookies are cleared and the app
                    // navigates to login only after AccountManager reports that removal has
                    // finished, so the logout analytics event below is tracked before that.
                    AuthUtil.removeAccounts(new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            AuthUtil.clearCookies();
                            // Go to login
                            goToLogin(parent);
                        }
                    }, null);

                    AnalyticsDispatchEvent dispatch = new AnalyticsDispatchEvent(
                            AnalyticsEnums.AnalyticsEvent.USER_SESSION_LOGOUT, "", null);
                    Analytics.trackEvent(dispatch);
                } catch (NoRegisteredUserException e) {
                    DevUtil.logE(e);
                    // Go to login
                    goToLogin(parent);
                } catch (RetrofitError e) {
                    // A RetrofitError still removes the accounts, but with no callback. The app
                    // goes to login at once instead of waiting for removal to finish.
                    DevUtil.logE(e);
                    // Even if an error occurs while invalidating the session,
                    // we must ensure the account is removed from the device
                    AuthUtil.removeAccounts(null, null);
                    // Go to login
                    goToLogin(parent);
                }
            }
        };
    }

    private void actionToLogin() {
        // The action id must exist in the navigation graph that hosts this fragment, or navigate
        // throws.
        NavHostFragment.findNavController(this).navigate(R.id.action_accountFragment_to_loginActivity);
    }

    private void actionToInfo() {
        NavHostFragment.findNavController(this).navigate(R.id.action_accountFragment_to_infoFragment);
    }

}
