/*
 * Drives the sign-in screen hosted by an AccountAuthenticatorFragmentActivity. onCreate takes a
 * username from the launching Intent, onCreateView inflates the form and caches its views and
 * localized strings, and onViewCreated wires the sign-in button and keyboard action to
 * attemptLogin. attemptLogin checks both fields, swaps the form for a progress view and passes the
 * credentials to AuthUtil.asyncAttemptLogin with this fragment as the callback. onAuthSuccess
 * either purges stored book data and restarts when the account differs from the last user, or
 * launches NavigationActivity, then finishes the host; onAuthFailure restores the form and shows a
 * dialog chosen from the error's cause. In development mode, debug details and a back-end
 * environment switcher are shown.
 */
package com.landeto.cedmobile.view.fragment.login;

import analytics.Analytics;
import analytics.AnalyticsEnums;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.exceptions.SecureStorageException;
import com.landeto.cedmobile.controller.io.BookbagJsonDeserializer;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.controller.util.IMM;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.controller.util.auth.AuthenticationCallbacks;
import com.landeto.cedmobile.view.activity.AccountAuthenticatorFragmentActivity;
import com.landeto.cedmobile.view.activity.NavigationActivity;
import com.landeto.cedmobile.view.fragment.info.InfoFragmentTabFragment;
import com.landeto.cedmobile.view.fragment.template.ModalMaskFragment;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment callback workhorse for login and authentication.
 */
public class LoginFragment extends Fragment implements AuthenticationCallbacks {

    /**
     * Tag for every Log call in this fragment.
     */
    private static final String LOG_TAG = "LoginFragment";

    /**
     * Intent extra key read in onCreate; when the extra is absent, username stays null and the
     * screen treats the login as a new account request.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    /**
     * Filled from the Intent in onCreate, then overwritten with the field text on each
     * attemptLogin; getMessage picks the prompt from it.
     */
    @Nullable
    private String username;
    /**
     * Stays null until the first attemptLogin; TextUtils.isEmpty treats that null as empty, so
     * getMessage shows the re-enter prompt whenever a username is known.
     */
    @Nullable
    private String password;

    // UI references.
    private EditText usernameView;
    private EditText passwordView;
    /**
     * loginFormView and loginStatusView are cross-faded by showProgress, so only one of them ends
     * up visible.
     */
    private View loginFormView;
    private View loginStatusView;
    private Button signInBtn;
    private FloatingActionButton infoAction;

    /**
     * Made visible and filled only by initEnvironmentSwitcher, in development mode.
     */
    private Spinner environmentSpinner;

    /**
     * Container for the three debug labels below; shown by showDebugCrumb.
     */
    private View devInfoLayout;
    private TextView deviceInfo, environmentInfo, versionInfo;

    private TextView loginStatusMessageView;
    private TextView informationalMsg;

    // localized strings
    private String OK;
    @NonNull
    private String signingInMsg;
    @NonNull
    private String newLoginPasswordMsg;
    @NonNull
    private String reenterPasswordMsg;
    @NonNull
    private String noNetworkError;
    private String unknownError;
    private String loginError;
    private String incorrectPasswordError;
    private String usernameRequiredError;
    private String passwordRequiredError;
    /**
     * True when the Intent carried no username; set in onCreate and written to the log in
     * onViewCreated.
     */
    private Boolean requestNewAcct;
    /**
     * Host activity captured in onAttach; onAuthSuccess reports the authenticator result through
     * it and finishes it.
     */
    private AccountAuthenticatorFragmentActivity authActivity;

    /**
     * How onAuthFailure presents a message: as an error on one of the two fields, or as a dialog.
     */
    private enum AlertMethod {
        Username_Field,
        Password_Field,
        Dialog
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load up intent data
        Log.i(LOG_TAG, "loading data from Intent");
        // The fragment is attached by now, so getActivity returns the host; a missing extra leaves
        // username null and the username field empty.
        final Intent intent = getActivity().getIntent();
        username = intent.getStringExtra(PARAM_USERNAME);
        requestNewAcct = (username == null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        setHasOptionsMenu(true); // has an options menu
        // The two-argument inflate attaches the layout to the given root and returns that root, so
        // view is a new LinearLayout wrapping the layout; findViewById below still finds the
        // wrapped children.
        View view = inflater.inflate(R.layout.activity_login, new LinearLayout(getActivity()));
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        Resources res = getActivity().getResources();
        // Set up the login form.
        usernameView = (EditText) view.findViewById(R.id.username);
        passwordView = (EditText) view.findViewById(R.id.password);
        loginFormView = view.findViewById(R.id.login_form);
        loginStatusView = view.findViewById(R.id.login_status);
        signInBtn = (Button) view.findViewById(R.id.sign_in_button);
        infoAction = (FloatingActionButton) view.findViewById(R.id.info_action);
        environmentSpinner = (Spinner) view.findViewById(R.id.environment_spinner);

        devInfoLayout = view.findViewById(R.id.dev_info);
        deviceInfo = (TextView) view.findViewById(R.id.device_info);
        environmentInfo = (TextView) view.findViewById(R.id.env_info);
        versionInfo = (TextView) view.findViewById(R.id.ver_info);

        informationalMsg = (TextView) view.findViewById(R.id.login_msg);
        loginStatusMessageView = (TextView) view.findViewById(R.id.login_status_message);

        // i18n
        OK = res.getString(R.string.misc_ok);
        newLoginPasswordMsg = res.getString(R.string.msg_new_login);
        reenterPasswordMsg = res.getString(R.string.msg_reenter);
        signingInMsg = res.getString(R.string.login_progress_signing_in);
        noNetworkError = res.getString(R.string.error_no_network);
        unknownError = res.getString(R.string.error_wtf);
        loginError = res.getString(R.string.error_login);
        incorrectPasswordError = res.getString(R.string.error_incorrect_password);
        usernameRequiredError = res.getString(R.string.error_username_required);
        passwordRequiredError = res.getString(R.string.error_password_required);

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Make sure the activity that is using this Fragment is the proper type.
        if(context instanceof AccountAuthenticatorFragmentActivity) {
            authActivity = (AccountAuthenticatorFragmentActivity) context;
        }
        else {
            throw new ClassCastException("Calling Activity must be an instanceof AccountAuthenticatorFragmentActivity");
        }

        // On API levels above 25, a separate thread opens a connection to a public page and reads
        // the whole response; a thread is needed because Android throws
        // NetworkOnMainThreadException for network access on the main thread.
        if(Build.VERSION.SDK_INT > 25) {
            Runnable networkAvailable = new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL("https://www.android.com/");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        byte[] buf = new byte[1024];
                        int n = -1;
                        StringBuilder sb = new StringBuilder("");
                        // Reads in 1024-byte chunks until read returns -1 at the end of the
                        // stream; each chunk is decoded only up to n bytes.
                        while ((n = in.read(buf)) != -1) {
                            sb.append(new String(buf, 0, n));
                        }
                    } catch (Exception e) {
                        // Any failure, including no connectivity, is only logged.
                        Log.e(LOG_TAG, "failed to load url...", e);
                    }
                    finally {
                        // Runs on both success and failure, so the connection is released either
                        // way.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            };
            Thread thread = new Thread(networkAvailable);
            thread.start();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be an AppCompatActivity; the Up arrow is turned off on
        // this screen.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // onResume runs after onViewCreated, so for NATIVE authentication a stored last user
        // replaces any username the Intent put in the field.
        final String lastUser = AppConfig.getLastUser();
        if (lastUser != null && AppConfig.getAuthenticationType().equals(AppConfig.AuthenticationTypes.NATIVE)) {
            usernameView.setText(lastUser);
        }

        // On small displays, give the FAB a right margin.
        double displaySize = DisplayUtil.getDisplaySize(getActivity());
        // Applies only when DisplayUtil reports a size below 4.0; setMargins takes pixels, so the
        // 16 is raw pixels, not dp.
        if (displaySize < 4.0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0, 16, 0);
            infoAction.setLayoutParams(params);
        }

        // Focuses the username field and asks for the soft keyboard; SHOW_IMPLICIT makes that a
        // request the system may decline.
        usernameView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(usernameView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onViewCreated(final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ensure proper orientation
        setLoginFormOrientation();

        usernameView.setText(username);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the field's custom IME action; IME_NULL arrives for the Enter key
                // on a hardware keyboard. Returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Replaces the whole window background, not just this fragment's view.
        getActivity().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.aztec_2x_wb));

        infoAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchInfoView();
            }
        });

        Log.i(LOG_TAG, "request new: " + requestNewAcct);
        usernameView.setText(username);
        // On first display password is still null, so a username from the Intent gives the
        // re-enter prompt and no username gives the new-login prompt.
        informationalMsg.setText(getMessage());

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Debug tools are added only when AppConfig reports development mode.
        if (AppConfig.developmentMode()) {
            addDebugTools();
        }

        Analytics.trackScreenView(getActivity(), AnalyticsEnums.AnalyticsView.LOGIN, AppConfig.getAuthenticationType().getValue());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLoginFormOrientation();
    }

    /**
     * Phones in landscape place the fields side by side; everything else stacks them, and tablets
     * also pad the login group by a share of the screen width.
     */
    private void setLoginFormOrientation() {
        LinearLayout mainLayout = (LinearLayout) getActivity().findViewById(R.id.login_et_container);
        if ((DisplayUtil.getDeviceOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) && !DisplayUtil.isTablet(getActivity())) {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else {
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            if (DisplayUtil.isTablet(getActivity())) {
                LinearLayout groupLayout = (LinearLayout) getActivity().findViewById(R.id.login_group);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;

                // The share is 20% of the width in portrait and 25% in landscape, applied to each
                // side: a 1600-pixel-wide landscape tablet gets 400 pixels left and right, leaving
                // 800 for the form.
                Double pct=0.20;
                if (DisplayUtil.getDeviceOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
                    pct=0.25;
                }

                // intValue drops the fraction: 0.25 × 1366 = 341.5 becomes 341.
                int sideMargin = new BigDecimal(width * pct).intValue();
                groupLayout.setPadding(sideMargin,0,sideMargin, 0);
            }
        }
    }

    private void addDebugTools() {
        enableWebViewDebugging();
        initEnvironmentSwitcher();
        showDebugCrumb();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableWebViewDebugging() {
        // The runtime check backs the @TargetApi annotation; it lets WebViews in this process be
        // inspected with remote debugging tools.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    private void showDebugCrumb() {
        devInfoLayout.setVisibility(View.VISIBLE);

        dispMakeAndModel();
        dispEnvironment();
        dispVersion();
    }

    private void dispVersion() {
        versionInfo.setText("Ver: " + DevUtil.getAppVersionName(getActivity()));
    }

    private void dispEnvironment() {
        environmentInfo.setText("Env: " + DevUtil.getEnvironment());
    }

    private void dispMakeAndModel() {
        deviceInfo.setText("Device: " + DevUtil.getMake() + " " + DevUtil.getModel());
    }

    private void initEnvironmentSwitcher() {
        environmentSpinner.setVisibility(View.VISIBLE);
        environmentSpinner.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, Environment.values()));

        // valueOf needs an enum constant whose name equals the lower-cased environment string, or
        // it throws IllegalArgumentException. The ordinal works as a spinner position because the
        // adapter was built from values() in the same order.
        final int index = Environment.valueOf(DevUtil.getEnvironment().toLowerCase()).ordinal();
        environmentSpinner.setSelection(index);
        environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       final View view,
                                       final int position,
                                       final long id) {
                // Position maps back through values(). The new environment is stored before
                // iAtlasRestAdapter.destroy is called, and the label is then refreshed from
                // DevUtil.
                AppConfig.setEnvironment(Environment.values()[position]);
                iAtlasRestAdapter.destroy();
                environmentInfo.setText(DevUtil.getEnvironment());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                //do nothing
            }
        });
    }

    /**
     * Returns new-login text when no username is known, re-enter text when only the password is
     * missing, and null otherwise, which clears the TextView.
     */
    private CharSequence getMessage() {
        if (TextUtils.isEmpty(username)) {
            return newLoginPasswordMsg;
        } else if (TextUtils.isEmpty(password)) {
            return reenterPasswordMsg;
        } else {
            return null;
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If fields are missing, the errors are presented and no actual login
     * attempt is made.
     */
    public void attemptLogin() {

        // Hide the keyboard.
        IMM.hideKeyboard(getActivity(), passwordView.getApplicationWindowToken());

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(passwordRequiredError);
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(usernameRequiredError);
            focusView = usernameView;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, since both branches that set cancel also
        // set it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageView.setText(signingInMsg);
            showProgress(true);
            // Returns at once; the outcome arrives later through onAuthSuccess or onAuthFailure.
            AuthUtil.asyncAttemptLogin(username, password, this);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A system duration in milliseconds, so both fades last the same time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made VISIBLE before fading, so the one fading in can be seen; each
            // end listener applies the final state. With show true, the status view fades to alpha
            // 1 and stays visible, while the form fades to 0 and then becomes GONE.
            loginStatusView.setVisibility(View.VISIBLE);
            loginStatusView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            loginFormView.setVisibility(View.VISIBLE);
            loginFormView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The menu is inflated, but its login_menu_group is hidden, so the overflow menu does not
     * appear.
     */
    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.login, menu);
        // do not show the overflow menu
        menu.setGroupVisible(R.id.login_menu_group, false);
    }

    /**
     * Hides the keyboard for any item; action_info opens the info overlay, and the item is still
     * passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        IMM.hideKeyboard(getActivity(), usernameView.getWindowToken());

        if (item.getItemId() == R.id.action_info) {
            launchInfoView();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAuthSuccess(final Intent intent) {
        String authAccount = null;
        // The Intent extras become the account authenticator result, and RESULT_OK is set before
        // the host finishes below.
        authActivity.setAccountAuthenticatorResult(intent.getExtras());
        authActivity.setResult(Activity.RESULT_OK, intent);
        authAccount = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        Activity context = getActivity();
        String lastUser=AppConfig.getLastUser();
        // Compared without case, so "USER1" and "user1" count as the same account. A null last
        // user falls to the else branch and is stored there.
        if (((lastUser!=null) && (!lastUser.equalsIgnoreCase(authAccount)))) {
            // a different user
            AppConfig.setSessionRoleType("");
            Log.i(LOG_TAG, "This user != lastUser (purging book files)");
            restartApp(context);

            try {
                AppConfig.setLastUser(authAccount);
            } catch (SecureStorageException e) {
                Log.e(LOG_TAG, "onAuthSuccess error on SecureStorage", e);
                e.printStackTrace();
            }

            // Notification state is reset to a zero timestamp and unread, so the new account
            // starts without the previous one's notification state.
            AppConfig.setNotificationLastModified(0);
            AppConfig.setNotificationRead(false);

            // Previous books are deleted before a book sync is requested, so the sync does not mix
            // in the earlier account's files.
            BookbagJsonDeserializer.deletePreviousBooks(context);
            SyncUtils.Book.syncNow();
        }
        else {
            // launch the home activity after signin
            Log.i(LOG_TAG, "This user == lastUser (not purging book files)");
            // First sign-in on this device: stores the account so the next login can be compared
            // with it.
            if (AppConfig.getLastUser() == null) {
                try {
                    AppConfig.setLastUser(authAccount);
                } catch (SecureStorageException e) {
                    Log.e(LOG_TAG, "onAuthSuccess error on SecureStorage", e);
                    e.printStackTrace();
                }
            }
            // Fragment.startActivity throws IllegalStateException when the fragment is not
            // attached, hence the isAdded check.
            if (isAdded()) {
                Intent launchIntent = new Intent(context, NavigationActivity.class);
                // mark this launch as a reload
                launchIntent.putExtra("com.landeto.cedmobile.intentflags.PARAM_RELOAD", true);
                startActivity(launchIntent);
            }
        }
        // finish the Activity
        authActivity.finish();
    }

    @Override
    public void onAuthFailure(final RetrofitError error) {
        error.printStackTrace();

        // Sanity check to ensure the Fragment is attached to an Activity
        if (!isAdded()) {
            return;
        }

        showProgress(false);

        // store the error message here
        String msg = null;
        // Defaults to a dialog titled with the generic login error; only the offline case changes
        // the title.
        AlertMethod alertMethod = AlertMethod.Dialog;
        String title = loginError;

        // IF there is a cause to the error
        Throwable cause = error.getCause();
        if (cause != null) {
            // The literal URL "offline" is tested before the cause type, so it decides the message
            // even when the cause would also match a later branch; the offline text depends on
            // whether SSO authentication is configured.
            if (error.getUrl().equals("offline")) {
                alertMethod = AlertMethod.Dialog;
                title = getResources().getString(R.string.alert_title_offline);

                if (AppConfig.getAuthenticationType().equals(AppConfig.AuthenticationTypes.SSO)) {
                    msg = getResources().getString(R.string.msg_must_be_online);
                } else {
                    msg = getResources().getString(R.string.error_no_network);
                }

            } else if (cause instanceof UnauthorizedException) {
                alertMethod = AlertMethod.Dialog;
                msg = incorrectPasswordError;
            } else if (cause instanceof UnknownHostException) {
                alertMethod = AlertMethod.Dialog;
                msg = noNetworkError;
            } else {
                // unknown cause
                Response response = error.getResponse();
                if(response != null) {
                    msg = unknownError + " (" + response.getStatus() + ")";
                } else {
                    if(error.getMessage() != null) {
                        alertMethod = AlertMethod.Dialog;
                        msg = unknownError + " (" + error.getMessage() + ")";
                    } else {
                        if(error.getSuccessType() != null) {
                            alertMethod = AlertMethod.Dialog;
                            msg = unknownError + " (" + error.getSuccessType().toString() + ")";
                        } else {
                            alertMethod = AlertMethod.Dialog;
                            msg = unknownError + " (No Error Code Data)";
                        }
                    }
                }
            }
        }
        else {
            // An error with no cause gets only the plain unknown-error text.
            alertMethod = AlertMethod.Dialog;
            msg = unknownError;
        }

        Log.e(LOG_TAG, msg);

        // A null positive-button listener makes OK simply dismiss the dialog.
        if(AlertMethod.Dialog == alertMethod) {
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(OK, null)
                    .create()
                    .show();
        } else if(AlertMethod.Username_Field == alertMethod) {
            usernameView.setError(msg);
            usernameView.requestFocus();
        } else if(AlertMethod.Password_Field == alertMethod) {
            passwordView.setError(msg);
            passwordView.requestFocus();
        }

    }

    /**
     * launch the information view
     */
    private void launchInfoView() {
        // The FAB is hidden and two fragments are added to the same container in separate commits;
        // they run in order, so the mask is added first and the info fragment sits above it.
        IMM.hideKeyboard(getActivity(), usernameView.getWindowToken());

        infoAction.setVisibility(View.GONE);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.generic_fragment_container, new ModalMaskFragment(), "modalMask")
                .commit();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.generic_fragment_container, new InfoFragmentTabFragment(), "infoFragment")
                .commit();
    }
    /**
     * Fires the package's launch Intent with FLAG_ACTIVITY_CLEAR_TOP through MC; a null MC does
     * nothing.
     */
    private void restartApp(Activity MC) {
        if(MC != null) {
            Intent mStartActivity = MC.getBaseContext().getPackageManager().getLaunchIntentForPackage(MC.getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MC.startActivity(mStartActivity);
        }
    }

}
