/*
 * Builds the settings menu as a list of option rows and acts on taps. In onCreate the development
 * menu, only in development mode, and the regular options are merged into one adapter, in that
 * order, and the fragment reports orientation changes and the screen view to analytics. A tap is
 * matched by comparing the row's option title with injected string resources. Sign-out asks for
 * confirmation, deletes the server session through Retrofit, removes the accounts and opens the
 * login screen. The developer options delete the session only, or toggle analytics debug toasts.
 */
package com.landeto.cedmobile.view.fragment.settings;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.inject.Inject;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.OptionVO;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.cedmobile.view.activity.LoginActivity;
import com.landeto.cedmobile.view.adapter.settings.SettingsAdapterProvider;
import com.landeto.iatlasretro.service.SessionService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectResource;

public class SettingsFragment extends RoboListFragment {

    private static final String LOG_TAG = "SettingsFragment";

    /**
     * Evaluated once, when the class is first loaded, through the application context.
     */
    public static final String TITLE = App.getContext().getString(R.string.drawer_settings);

    /**
     * Supplies one list adapter per string array of option titles.
     */
    @Inject
    SettingsAdapterProvider adaptorFatory;

    @InjectResource(R.array.options_unnamed)
    String[] settingsUnnamed;
    @InjectResource(R.array.options_secret_dev)
    String[] secretDevMenu;

    @InjectResource(R.string.test_delete_session)
    String deleteSession;
    @InjectResource(R.string.test_show_analytics_toast)
    String analyticsToast;

    /**
     * The title strings below are compared with each tapped option's title, so a row reacts only
     * if its title equals one of them exactly.
     */
    @InjectResource(R.string.option_log_out)
    String logOut;
    @InjectResource(R.string.alert_msg_signout)
    String alertMsg;
    @InjectResource(R.string.alert_title_signout)
    String alertTitle;
    @InjectResource(R.string.misc_cancel)
    String btnNeg;
    @InjectResource(R.string.alert_logout_positive)
    String btnPos;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the adapter
        MergeAdapter adapter = new MergeAdapter();

        // MergeAdapter shows its adapters in the order they are added, so the developer rows
        // appear above the regular ones.
        if (AppConfig.developmentMode()) {
            adapter.addAdapter(adaptorFatory.getAdapter(secretDevMenu));
        }

        adapter.addAdapter(adaptorFatory.getAdapter(settingsUnnamed));

        // assign to listview
        setListAdapter(adapter);

         // A saved state means the fragment was re-created, so the current orientation is reported
         // as an orientation change.
         if (savedInstanceState != null) { // recreated, e.g. after an orientation change
             String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                     "Landscape" : "Portrait";
             Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.ORIENTATION_CHANGED, orientation, null));
         }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.trackScreenView(this.getActivity(), AnalyticsEnums.AnalyticsView.SETTINGS , AppConfig.getAuthenticationType().getValue());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each row must carry an OptionVO as its tag; any other tag ends in the exception below.
        Object clickedItem = v.getTag();

        if (clickedItem instanceof OptionVO) {
            OptionVO option = (OptionVO) clickedItem;

            if(option.getTitle().equals(logOut)) {
                promptUserLogout(this.getActivity());
            }

            else if (option.getTitle().equals(deleteSession)) {
                try {
                    // Developer option: deletes the server session stored in the account's user
                    // data but keeps the account, only logging and toasting the outcome.
                    AccountManager am = AccountManager.get(getActivity());
                    Account account = AccountUtil.getAccount();

                    String jSessionId = am.getUserData(account, "PARAM_SESSION_ID");
                    Log.d(LOG_TAG, "Deleting JSESSIONID");
                    iAtlasRestAdapter.getInstance().create(SessionService.class)
                            .deleteSession(jSessionId, new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                    Log.d(LOG_TAG, "JSESSIONID deleted");
                                    DevUtil.debugToast("JSESSIONID deleted");
                                }
                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e(LOG_TAG, "JSESSIONID failed to delete");
                                    DevUtil.debugToast("JSESSIONID failed to delete");
                                }
                            });
                } catch (NoRegisteredUserException exp) {
                    // Thrown when no account is registered; it is only logged and nothing is sent.
                    DevUtil.logE(exp);
                }
            }

            else if (option.getTitle().equals(analyticsToast)) {
                final LinearLayout checkboxLayout = (LinearLayout) v.findViewById(R.id.layout_checkbox_container);
                final CheckBox checkBox = (CheckBox) v.findViewById(R.id.element_checkbox);
                // The checkbox's selected state serves as the toggle flag; the checked state and
                // the container's visibility follow it, and INVISIBLE keeps the container's space
                // in the row.
                if (!checkBox.isSelected()){
                    checkBox.setSelected(true);
                    checkBox.setChecked(true);
                    Analytics.setDebugToastEnabled(true);
                    checkboxLayout.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setSelected(false);
                    checkBox.setChecked(false);
                    checkboxLayout.setVisibility(View.INVISIBLE);
                    Analytics.setDebugToastEnabled(false);
                }


            }

        } else {
            throw new IllegalStateException("SettingsFragment list item contained no Option tag");
        }

    }

    public void promptUserLogout(final Activity activity) {
        // The negative button has no listener, so it only closes the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(alertTitle)
                .setMessage(alertMsg)
                .setPositiveButton(btnPos, logoutClickListener(activity))
                .setNegativeButton(btnNeg, null)
                .create()
                .show();
    }

    private DialogInterface.OnClickListener logoutClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The account is removed and the login screen opened in the session-delete
                // callback; the analytics event is sent as soon as the request has been started.
                try {
                    AccountManager am = AccountManager.get(getActivity());
                    Account account = AccountUtil.getAccount();

                    final String jSessionId = am.getUserData(account, "PARAM_SESSION_ID");
                    asyncDeleteSession(activity, jSessionId);
                    Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.USER_SESSION_LOGOUT, "", null));
                } catch (NoRegisteredUserException exp) {
                    DevUtil.logE(exp);
                    AuthUtil.removeAccounts(null, null);
                    goToLogin(activity);
                } catch (RetrofitError exp) {
                    DevUtil.logE(exp);
                    AuthUtil.removeAccounts(null, null);
                    goToLogin(activity);
                }
            }
        };
    }

    private void deleteUserDataAndGoToLogin(final Activity activity) {
        // Removes the accounts and opens login only after the user data has been deleted.
        FileUtil.deleteUserData(activity, new TaskCompletedListener<Void>() {
            @Override
            public void onTaskCompleted(Void result) {
                AuthUtil.removeAccounts(null, null);
                goToLogin(activity);
            }
        });
    }

    /**
     * Call the Login Activity
     */
    private void goToLogin(final Activity activity) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        activity.startActivity(loginIntent);
        // Finishing the current activity keeps the back button from returning to settings after
        // login opens.
        activity.finish();
    }

    /**
     * Sends a request to delete the server session; on success or failure the account is removed
     * and the login screen is shown.
     */
    private void asyncDeleteSession(final Activity activity, final String jSessionId) {
            iAtlasRestAdapter.getInstance().create(SessionService.class)
                    .deleteSession(jSessionId, doOnSessionDelete(activity));

    }

    /**
     * On request successful or unsuccessful, remove account and go to login
     */
    private Callback<Response> doOnSessionDelete (final Activity activity) {
        return new Callback<Response>() {
            @Override
            public void success(final Response response, Response response2) {
                AuthUtil.removeAccounts(null, null);
                goToLogin(activity);
            }
            @Override
            public void failure(final RetrofitError error) {
                // The error message, if any, is shown as a long toast through the application
                // context, which works even while the activity is finishing.
                error.printStackTrace();
                final String message = error.getMessage();
                if (message != null) {
                    Toast.makeText(App.getContext(), "doOnSessionDelete: " + message, Toast.LENGTH_LONG).show();
                }
                // Same cleanup as on success, so logging out finishes even when the server cannot
                // be reached.
                AuthUtil.removeAccounts(null, null);
                goToLogin(activity);
            }
        };
    }
}
