/*
 * Signs users in against the session web service and records the result as an Android
 * AccountManager account. For a native login, asyncAttemptLogin posts the username and password
 * and reads the OAuth token and secret from the response body. It sets them on the shared OAuth
 * consumer of iAtlasRestAdapter, then fetches the session in loadSession, which adds the account
 * and stores the user in AppConfig. For an SSO login, asyncTokenBasedLogin trades an existing
 * session cookie for tokens, removes any current account, and then completeSSOLogin fetches the
 * session and creates the account. Most flows call iAtlasRestAdapter.destroy before their first
 * request so that it starts unsigned, which means token pairs must be kept in an AuthHelper and
 * set again afterwards. The signing helpers read that shared consumer and act only while an
 * account exists.
 */
package com.landeto.cedmobile.controller.util.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.exceptions.SecureStorageException;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.receivers.OnAuthFailed;
import com.landeto.cedmobile.controller.util.ConnectivityUtil;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.controller.util.TokenUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.exception.OAuthTokenException;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.iatlasretro.service.SessionService;
import com.landeto.mobileiatlasvos.service.iatlas.SessionVO;
import com.landeto.mobileiatlasvos.service.iatlas.UserVO;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;
import com.landeto.mobileiatlasvos.service.seg.BaseRoleEnum;
import com.landeto.mobileiatlasvos.service.seg.RoleEnum;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import org.apache.commons.io.IOUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper methods that manage/interact with Android's concept of Accounts.
 */
public class AuthUtil {
    private static final String LOG_TAG = "AuthUtil";

    public static final String OFFLINE = "offline";
    public static final String SSO_SUCCESS = "SSOsuccess";

    /**
     * True only when AppConfig holds the SSO type; asyncAttemptLogin uses this to refuse offline
     * sign-in, since createSSOorOfflineAccount stores an empty password for SSO users and there is
     * nothing to compare against.
     */
    public static boolean isSSOUser() {
        return AppConfig.getAuthenticationType().equals(AppConfig.AuthenticationTypes.SSO);
    }

    /**
     * Removes the current account, then logs in again with the stored username and password, all
     * asynchronously, so the caller always gets null back at once. Reading the username first lets
     * NoRegisteredUserException reach the caller before anything is removed, and both values are
     * captured in final locals for the removal callback.
     */
    public static Response attemptReauth()
            throws NoRegisteredUserException {
        final String username = AccountUtil.getUsername(); //Will throw if no user present!
        final String password = AccountUtil.getPassword();

        // Supplies the Looper for the Handler given to removeAccounts; on devices before M the
        // removal callback runs on this thread, while on M and later removeAccounts calls the
        // callback directly on the calling thread.
        HandlerThread handlerThread = new HandlerThread("AccountRemovalCallback");
        handlerThread.start();

        // Every failure path below goes through safeToast, which shows nothing off the main
        // looper; on this handler thread the message only reaches the log, so the bus event is the
        // reliable signal.
        removeAccounts(new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                // Holds the stored credentials so that createAccount and loadSession in the
                // session callback can rebuild the account with the same username and password.
                final AuthHelper helper = new AuthHelper(username, password);
                try {
                    asyncAttemptLogin(username, password,
                            new AuthenticationCallbacks() {
                                @Override
                                public void onAuthFailure(RetrofitError error) {
                                    AuthUtil.safeToast(App.getContext(),
                                            "Reauthentication failed. Retrofit Error");
                                    AuthUtil.reportErrorToBus(App.getContext(),
                                            "Reauthentication failed. Retrofit Error");
                                    DevUtil.logE(error);
                                }

                                @Override
                                public void onAuthSuccess(Intent intent) {
                                    // Offline, asyncAttemptLogin has already created the account
                                    // from the stored user, so there is no session to fetch here.
                                    if (!ConnectivityUtil.isWebAvailable(App.getContext())) return; //offline sign-in is complete, no session to fetch
                                    SessionService service = iAtlasRestAdapter.getInstance().create(SessionService.class);
                                    service.getSession(new Callback<SessionVO>() {
                                        @Override
                                        public void success(SessionVO sessionVO, Response response) {
                                            // Copied into the helper so createAccount stores it
                                            // under PARAM_SESSION_ID.
                                            helper.webserviceCredentials.JSESSIONID = sessionVO.getSessionID();
                                            // Any role whose base is TEACHER makes the type
                                            // TEACHER, otherwise STUDENT, and this holds for a
                                            // null or empty list too. Example: roles [A with base
                                            // STUDENT, B with base TEACHER] first set the name of
                                            // A, which is then replaced by "TEACHER".
                                            List<RoleEnum> roles = sessionVO.getRoles();
                                            boolean isTeacher = false;
                                            if (roles != null && roles.size() > 0) {
                                                for (RoleEnum role : roles) {
                                                    if (role.getBaseRole() == BaseRoleEnum.TEACHER) {
                                                        isTeacher = true;
                                                    }
                                                }
                                                AppConfig.setSessionRoleType(roles.get(0).getName());
                                            }

                                            if (isTeacher) {
                                                AppConfig.setSessionRoleType(BaseRoleEnum.TEACHER.getName().toUpperCase());
                                            } else {
                                                AppConfig.setSessionRoleType(BaseRoleEnum.STUDENT.getName().toUpperCase());
                                            }
                                            // Both calls pass null callbacks, so no onAuthSuccess
                                            // fires again and a failure of the second session
                                            // fetch in loadSession is not reported.
                                            createAccount(helper, null);
                                            loadSession(helper, service, null);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            AuthUtil.safeToast(App.getContext(),
                                                    "Reauthentication failed. Retrofit Error");
                                            AuthUtil.reportErrorToBus(App.getContext(),
                                                    "Reauthentication failed. Retrofit Error");
                                            DevUtil.logE(error);
                                        }
                                    });
                                }
                            }
                    );
                } catch (RetrofitError e) {
                    // Only errors thrown synchronously out of asyncAttemptLogin arrive here;
                    // errors delivered later go through onAuthFailure above.
                    AuthUtil.safeToast(App.getContext(),
                            "Reauthentication failed. Retrofit Error");
                    AuthUtil.reportErrorToBus(App.getContext(),
                            "Reauthentication failed. Retrofit Error");
                    DevUtil.logE(e);
                } catch (UnauthorizedException e) {
                    DevUtil.logE(e);
                    AuthUtil.safeToast(App.getContext(),
                            "Reauthentication failed. Unauthorized");
                    AuthUtil.reportErrorToBus(App.getContext(),
                            "Reauthentication failed. Unauthorized");
                } finally {
                    // Quits as soon as asyncAttemptLogin returns; the login's own results come
                    // through Retrofit's Callback, not through this thread's Handler.
                    handlerThread.quit();
                }
            }
        }, new Handler(handlerThread.getLooper()));

        // Always null; the outcome is reported only through toasts, the bus and the log.
        return null;
    }

    /**
     * Blocking variant of session creation: it resets the adapter so the request is unsigned and
     * returns the raw response without parsing tokens or creating an account.
     */
    private static Response attemptLogin(String username, String password) {
        iAtlasRestAdapter.destroy(); //be sure to be unsigned!
        SessionService iAtlasSessionService = iAtlasRestAdapter.getInstance().create(SessionService.class);

        // The third argument "true" matches what the asynchronous createSession call in
        // asyncAttemptLogin sends.
        Response response = iAtlasSessionService.
                _createSession(username, password, "true");

        return response;
    }

    /**
     * SSO entry point: sends the given JSESSIONID as a cookie value, parses the token pair from
     * the reply, and passes on to asyncRemoveSSODummyAccount, which finishes in completeSSOLogin
     * and then calls responseCallback. A reply whose status is not 200 ends the flow without
     * calling responseCallback.
     */
    public static void asyncTokenBasedLogin(String sessionId, Callback<Response> responseCallback) {
        iAtlasRestAdapter.destroy(); //be sure to be unsigned!
        // "SSO" and an empty password only satisfy the non-null check of UserSuppliedCredentials;
        // the account is later named from the session's login ID, not from this value.
        final AuthHelper helper = new AuthHelper("SSO", "");
        final SessionService iAtlasSessionService = iAtlasRestAdapter.getInstance().create(SessionService.class);
        //invalidate pre-exisging tokens
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(helper.webserviceCredentials.oAuthToken, helper.webserviceCredentials.oAuthTokenSecret);

        //create the sessionid
        iAtlasSessionService.createSSOSession("JSESSIONID=" + sessionId, new Callback<Response>() {
            @Override
            public void success(Response cookieResp, Response response) {
                if (response.getStatus() == 200) {
                    //now await creation of the oauth tokens
                    try {
                        // An IOException is only printed and the flow continues with whatever
                        // tokens the helper holds.
                        helper.webserviceCredentials.parseTokensOrThrow(cookieResp.getBody().in());
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                    // The helper keeps this pair as well, because asyncRemoveSSODummyAccount
                    // destroys the adapter and completeSSOLogin has to set the pair again on the
                    // new consumer.
                    iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(helper.webserviceCredentials.oAuthToken, helper.webserviceCredentials.oAuthTokenSecret);
                    helper.webserviceCredentials.JSESSIONID = sessionId;
                    AuthUtil.asyncRemoveSSODummyAccount(helper, responseCallback);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                responseCallback.failure(retrofitError);
            }
        });
    }

    /**
     * Clears the adapter, then removes any existing account before completeSSOLogin creates the
     * new one, so the old and new accounts never exist side by side. With no account, completion
     * runs at once on the calling thread.
     */
    public static void asyncRemoveSSODummyAccount(final AuthHelper helper,
                                                  final Callback<Response> responseCallback) {
        //finishing up session auth
        iAtlasRestAdapter.destroy(); //be sure to be unsigned!

        // Its Looper runs the removal callback on devices before M; on later versions
        // removeAccounts calls the callback inline.
        HandlerThread handlerThread = new HandlerThread("deleteAccountHandler");
        handlerThread.start();

        if (AccountUtil.hasAccount()) {
            removeAccounts(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    completeSSOLogin(helper, responseCallback);
                }
            }, new Handler(handlerThread.getLooper()));
        } else {
            completeSSOLogin(helper, responseCallback);
        }
    }

    /**
     * Puts the helper's token pair on the new consumer and fetches the session. On success it
     * stores the SSO type and user details, creates the account under the lower-cased login ID,
     * and reports success after user data is deleted if the user changed.
     * setSendEmptyTokens(false) keeps the consumer from sending an empty token parameter when no
     * token is set.
     */
    private static void completeSSOLogin(final AuthHelper helper,
                                         final Callback<Response> responseCallback) {
        final SessionService iAtlasSessionService = iAtlasRestAdapter.getInstance().create(SessionService.class);
        iAtlasRestAdapter.getOAuthConsumer().setSendEmptyTokens(false);
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(helper.webserviceCredentials.oAuthToken, helper.webserviceCredentials.oAuthTokenSecret);

        //get the sessionTicket
        iAtlasSessionService.getSession(new Callback<SessionVO>() {
            @Override
            public void success(SessionVO sessionVO, Response response) {
                try {
                    AppConfig.setAuthenticationType(AppConfig.AuthenticationTypes.SSO);
                    final UserVO user = sessionVO.getUser();
                    // Must be read before createSSOorOfflineAccount calls setLastUser, otherwise
                    // the comparison below would always see the new name.
                    final String lastUser = AppConfig.getLastUser();
                    AppConfig.setUserGivenName(user.getUserGivenName());
                    AppConfig.setUserFamilyName(user.getUserFamilyName());
                    AppConfig.setServerUserID(user.getUserID());

                    // The fixed English locale keeps lower-casing independent of the device
                    // language. Example: "JDoe" becomes "jdoe", and that is both the account name
                    // and the stored last user.
                    String usernameStr = user.getUserLoginID().toLowerCase(new Locale("en"));
                    createSSOorOfflineAccount(usernameStr, "", helper);
                    //make sure we are not reinstating the same user;
                    if (lastUser != null && !lastUser.equals(usernameStr)) {
                        Log.d(LOG_TAG, "deleting user data");
                        FileUtil.deleteUserData(App.getContext(), new TaskCompletedListener<Void>() {
                            @Override
                            public void onTaskCompleted(Void result) {
                                responseCallback.success(null, response);
                            }
                        });
                    } else {
                        responseCallback.success(null, response);
                    }
                }catch (SecureStorageException e) {
                    Log.e(LOG_TAG, "Error completeSSOLogin to secure storage", e);
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(LOG_TAG, "SSO authentication failed " + retrofitError.getMessage());
                // Passes the Retrofit error on unchanged so the caller can inspect its cause.
                responseCallback.failure(retrofitError);
            }
        });
    }

    /**
     * Stores the username and password as the last user in AppConfig and creates an account from a
     * new helper. With a helper (SSO) it copies the token pair and session ID; with null (offline)
     * the account is created with null tokens and session.
     */
    private static void createSSOorOfflineAccount(String username, String password, AuthHelper helper) {
            final AuthHelper dummyHelper = new AuthHelper(username, password);
        try {
            AppConfig.setLastUser(username);
            AppConfig.setUserPassword(password);
            if (helper != null) {
                dummyHelper.webserviceCredentials.setOauthToken(helper.webserviceCredentials.oAuthToken);
                dummyHelper.webserviceCredentials.setOauthTokenSecret(helper.webserviceCredentials.oAuthTokenSecret);
                dummyHelper.webserviceCredentials.setSession(helper.webserviceCredentials.JSESSIONID);
            }
            createAccount(dummyHelper, null);
        }catch (SecureStorageException e) {
            Log.e(LOG_TAG, "Error createSSOorOfflineAccount to storing the user", e);
            e.printStackTrace();
        }
    }

    /**
     * Native login. Offline, it succeeds only for a non-SSO user whose username and password both
     * equal the stored last user and password, compared case-sensitively: stored "ann"/"pw"
     * accepts "ann"/"pw" but rejects "ann"/"PW". Online, it creates a session, parses and sets the
     * token pair, and lets loadSession create the account and call onAuthSuccess.
     */
    public static void asyncAttemptLogin(final String username,
                                         final String password,
                                         final AuthenticationCallbacks callbacks) {
        if (!ConnectivityUtil.isWebAvailable(App.getContext())) {
            if (isSSOUser()) {
                //no network connection with SSO, fail fast
                callbacks.onAuthFailure(RetrofitError.unexpectedError("offline", new Throwable()));
            } else if (!username.equals(AppConfig.getLastUser()) || !password.equals(AppConfig.getUserPassword())) {
                //offline credentials do not match the last user
                callbacks.onAuthFailure(RetrofitError.unexpectedError("offline", new Throwable()));
            } else {
                //offline credentials match the last user
                Intent intent = new Intent();
                // This intent carries only the account name, unlike the fuller intent that
                // createAccount builds for online logins.
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
                createSSOorOfflineAccount(username, password, null);
                callbacks.onAuthSuccess(intent);
            }
        } else {
            // Empties the process-wide cookie store so that a previous session cookie is not sent
            // with the new login.
            clearCookies();
            final AuthHelper helper = new AuthHelper(username, password);

            iAtlasRestAdapter.destroy(); //be sure to be unsigned!
            final SessionService iAtlasSessionService = iAtlasRestAdapter.getInstance().create(SessionService.class);

            iAtlasSessionService.
            createSession(helper.userCredentials.username, helper.userCredentials.password,
                    "true", new Callback<Response>() {
                        @Override
                        public void success(Response cookieResp, Response response) {
                            try {
                                AppConfig.setAuthenticationType(AppConfig.AuthenticationTypes.NATIVE);
                                // Any exception from reading or parsing the body is caught below
                                // and passed to failure, so the caller sees a single error path.
                                helper.webserviceCredentials.parseTokensOrThrow(cookieResp.getBody().in());

                                // The adapter was destroyed just before the request, so the new
                                // consumer gets its first token pair here, before loadSession's
                                // signed request.
                                iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(helper.webserviceCredentials.oAuthToken, helper.webserviceCredentials.oAuthTokenSecret);
                                loadSession(helper, iAtlasSessionService, callbacks);
                            } catch (Exception e) {
                                DevUtil.logE(e);
                                //lump in unparseable with retrofit errors
                                this.failure(RetrofitError.unexpectedError("/session", e));
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // An UnauthorizedException cause only adds a log line; onAuthFailure
                            // is called in every case.
                            if (null != retrofitError
                                    && null != retrofitError.getCause()
                                    && retrofitError.getCause() instanceof UnauthorizedException) {
                                Log.e(LOG_TAG, "authentication failed " + retrofitError.getMessage());
                            }
                            callbacks.onAuthFailure(retrofitError);
                        }
                    }
            );
        }
    }

    /**
     * Fetches the session, stores its ID, and creates the account, which calls onAuthSuccess when
     * callbacks is non-null. Only after that does it reset and rewrite the stored user data, so a
     * listener that reads AppConfig synchronously still sees the previous values. Null callbacks
     * make both outcomes silent.
     */
    private static void loadSession(final AuthHelper helper,
                                    final SessionService sessionService,
                                    final AuthenticationCallbacks callbacks) {
        sessionService.getSession(new Callback<SessionVO>() {
            @Override
            public void success(SessionVO sessionVO, Response response) {
                helper.webserviceCredentials.setSession(sessionVO.getSessionID());
                createAccount(helper, callbacks); //add account upon /session success

                final UserVO user = sessionVO.getUser();
                // Cleared before the writes below, so the data of the previous user does not
                // remain next to that of the new one.
                AppConfig.clearSensitiveData();
                try {
                    AppConfig.setLastUser(helper.userCredentials.username);
                    AppConfig.setUserPassword(helper.userCredentials.password);
                    AppConfig.setUserGivenName(user.getUserGivenName());
                    AppConfig.setUserFamilyName(user.getUserFamilyName());
                    AppConfig.setServerUserID(user.getUserID());

                    //determine teacher role assignment
                    List<RoleEnum> roles = sessionVO.getRoles();
                    // Sets the role type only when a TEACHER base role is present, using the name
                    // as given without upper-casing; in other cases this method leaves the role
                    // type alone.
                    if (roles != null) for (RoleEnum role : roles) {
                        if (role.getBaseRole() == BaseRoleEnum.TEACHER) {
                            AppConfig.setSessionRoleType(role.getBaseRole().getName());
                            break;
                        }
                    }
                }catch (SecureStorageException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "Error loading session in storing the user data", e);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callbacks != null) {
                    callbacks.onAuthFailure(retrofitError);
                }
            }
        });
    }

    /**
     * Adds the account under the fixed account type with the password, and stores the token pair
     * and session ID as user data taken from the intent's extras. The same intent then goes to
     * onAuthSuccess. The auth token is the fixed value "__". invalidateToken uses the same account
     * type string, so the strings must stay identical.
     */
    protected static void createAccount(AuthHelper credentials, AuthenticationCallbacks callbacks) {
        final Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, credentials.userCredentials.username);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.mcgraw-hill.connected");
        res.putExtra(AccountManager.KEY_AUTHTOKEN, "__");
        res.putExtra("PARAM_OAUTH_TOKEN", credentials.webserviceCredentials.oAuthToken);
        res.putExtra("PARAM_OAUTH_TOKEN_SECRET", credentials.webserviceCredentials.oAuthTokenSecret);
        res.putExtra("PARAM_SESSION_ID", credentials.webserviceCredentials.JSESSIONID);

        AccountManager am  = AccountManager.get(App.getContext());

        Account account = new Account(credentials.userCredentials.username,  "com.mcgraw-hill.connected");
        am.addAccountExplicitly(account, credentials.userCredentials.password, res.getExtras());

        // Runs after addAccountExplicitly so that it receives the account that was just
        // registered.
        SyncUtils.Book.initialize(account);

        if (callbacks != null) {
            callbacks.onAuthSuccess(res);
        }
    }

    public interface OnAccountRemoved {
        void onAfterRemoval();
    }

    /**
     * Removes the account that AccountUtil reports. Before M it uses the asynchronous
     * removeAccount with the given handler. From M on it removes the account synchronously and
     * hands the callback a future that is already complete, and the handler is not used. With no
     * account, or when NoRegisteredUserException is thrown, the callback never runs, so nothing
     * queued in it happens.
     */
    public static void removeAccounts(final AccountManagerCallback<Boolean> callback, Handler handler) {
        try {
            Account account = AccountUtil.getAccount();
            final AccountManager accountManager = AccountManager.get(App.getContext());
            if (null != account) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    accountManager.removeAccount(account, callback, handler);
                }else{
                    final boolean success = accountManager.removeAccountExplicitly(account);
                    // Already completed: it cannot be cancelled, and both getResult forms return
                    // the stored boolean at once, ignoring any timeout.
                    AccountManagerFuture<Boolean> future = new AccountManagerFuture<Boolean>() {
                        @Override
                        public boolean cancel(boolean mayInterruptIfRunning) {
                            return false;
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }

                        @Override
                        public boolean isDone() {
                            return true;
                        }

                        @Override
                        public Boolean getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                            return success;
                        }

                        @Override
                        public Boolean getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
                            return success;
                        }
                    };

                    if (callback != null) {
                        callback.run(future);
                    }
                }
            }
        } catch (NoRegisteredUserException e) {
            //ignore hide exception, no registered user
            Log.w(LOG_TAG, "Failed to remove account. What do?");
            // Only logs; callers get no sign that removal was skipped.
            DevUtil.logE(e);
        }
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from any thread; the
     * single OK button only dismisses it.
     */
    public static void showAuthAlert(final Activity context, final int titleResourceId, final int msgResourceId) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                dialog.setTitle(titleResourceId).setMessage(msgResourceId)
                        .setPositiveButton(R.string.misc_ok, null)
                        .show();
            }
        });
    }

    /**
     * The default handler may be a CookieStore implementation or a CookieManager, and both are
     * emptied. For a null default or any other type, nothing is cleared.
     */
    public static void clearCookies()
    {
        if (CookieHandler.getDefault() instanceof CookieStore)
        {
            CookieStore cookieStore = (CookieStore)CookieHandler.getDefault();
            cookieStore.removeAll();
        }
        else if (CookieHandler.getDefault() instanceof CookieManager)
        {
            CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
            cookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Invalidates the consumer's current token in AccountManager's cache for the account type, and
     * only while an account exists.
     */
    public static void invalidateToken() {
        if (AccountUtil.hasAccount()) {
            AccountManager am = AccountManager.get(App.getContext());
            am.invalidateAuthToken("com.mcgraw-hill.connected", iAtlasRestAdapter.getOAuthConsumer().getToken());
        }
    }

    /**
     * A Toast is shown only on the main looper; on any other thread the message is only logged.
     */
    public static void safeToast(Context ctx, String msg) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }else {
            Log.e(LOG_TAG, "[safeToast] unable to post toast message: " + msg);
        }
    }

    /**
     * Posts an OnAuthFailed event that carries the message, so subscribers hear of failures even
     * where safeToast could not show them.
     */
    public static void reportErrorToBus(Context ctx, String message){
        BusProvider.getInstance().postEventToBus(new OnAuthFailed(message));
    }

    /**
     * Returns the URL signed by the shared consumer while an account exists. Without an account,
     * or when signing throws, the input URL comes back unchanged and the error is only logged.
     */
    public static String signUrl(String url) {
        if (AccountUtil.hasAccount()) {
            AbstractOAuthConsumer consumer = iAtlasRestAdapter.getOAuthConsumer();
            try {
                url = consumer.sign(url);
            } catch (OAuthMessageSignerException e) {
                Log.e(LOG_TAG, "[signUrl] failed to sign url. ", e);
            } catch (OAuthExpectationFailedException e) {
                Log.e(LOG_TAG, "[signUrl] failed to sign url. ", e);
            } catch (OAuthCommunicationException e) {
                Log.e(LOG_TAG, "[signUrl] failed to sign url. ", e);
            }
        }
        return url;
    }

    /**
     * Returns a new map, so the caller's headers are not changed. While an account exists it puts
     * or replaces "Authorization" with the consumer's request parameters joined by ", ", without
     * an "OAuth " prefix.
     */
    public static HashMap<String, String> signHeaders(Map<String, String> headers) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(headers);
        if (AccountUtil.hasAccount()) {
            HttpParameters parameters = iAtlasRestAdapter.getOAuthConsumer().getRequestParameters();
            StringBuilder result = new StringBuilder();
            for (String param: parameters.keySet()) {
                if(result.length() > 0) {
                    result.append(", ");
                }
                result.append(param);
                result.append("=");
                result.append(parameters.getAsHeaderElement(param));
            }
            map.put("Authorization", result.toString());
        }
        return map;
    }

    /**
     * Builds "OAuth " plus each OAuth parameter as key="value", joined by ", ", with one trailing
     * space after the last, and uses only the first value of each key. Example: two keys a and b
     * give OAuth a="x", b="y" followed by a space. Returns null when no account exists.
     */
    public static String getAuthHeaders() {

       if(AccountUtil.hasAccount()) {
           StringBuilder result = new StringBuilder();
           HttpParameters oauthParameters = iAtlasRestAdapter.getOAuthConsumer().getRequestParameters().getOAuthParameters();
           result.append("OAuth ");
           String[] keys = oauthParameters.keySet().toArray(new String[oauthParameters.size()]);
           for (int i = 0; i < keys.length; i++) {
               String value = oauthParameters.get(keys[i]).first();
               result.append(keys[i]);
               result.append("=");
               result.append("\"");
               result.append(value);
               result.append("\"");

               if (i < keys.length -1) {
                   result.append(", ");
               } else {
                   result.append(" ");
               }
           }

           return result.toString();
       }
       return null;
    }

    /**
     * Carries one login's data through the async steps: the user-supplied credentials, fixed at
     * construction, and the server-issued token pair and session ID, filled in as each reply
     * arrives. The inner classes are not static, so each belongs to its AuthHelper.
     */
    private static class AuthHelper {
        private static final String LOG_TAG = "AuthHelper";

        /**
         * Rejects a null username or password, so even SSO and offline helpers must pass non-null
         * strings.
         */
        private class UserSuppliedCredentials {
            private static final String LOG_TAG = "UserSuppliedCredentials";
            final String username, password;

            public UserSuppliedCredentials(String username, String password) {
                if (username == null || password == null) {
                    throw new IllegalArgumentException("Username or password was null");
                }

                this.username = username;
                this.password = password;
            }
        }

        /**
         * Mutable holder whose fields stay null until parseTokensOrThrow or the setters fill them;
         * createAccount copies them as they stand.
         */
        private class iAtlasSuppliedCredentials {
            private static final String LOG_TAG = "iAtlasSuppliedCreds";
            String oAuthToken, oAuthTokenSecret;
            String JSESSIONID;

            /**
             * Sets the token and secret from two entries of parseTokens, and each call to
             * parseTokens parses the whole body again.
             */
            void setTokensFromResponse(String body) {
                if ((null!= parseTokens(body))
                        && (2 != (parseTokens(body).length))) {
                    throw new IllegalArgumentException("Authentication tokens are malformed.");
                }

                this.oAuthToken = parseTokens(body)[0];
                this.oAuthTokenSecret = parseTokens(body)[1];
            }

            /**
             * Returns [token, secret] from TokenUtil, or null after logging when TokenUtil throws
             * OAuthTokenException.
             */
            private String[] parseTokens(String body) {
                try {
                    return new String[] {TokenUtil.parseOAuthToken(body), TokenUtil.parseOAuthTokenSecret(body)};
                } catch (OAuthTokenException e) {
                    DevUtil.logE(e);
                }

                return null;
            }

            void setSession(String JSESSIONID) {
                this.JSESSIONID = JSESSIONID;
            }

            /**
             * Reads the whole stream into a string and parses it, and closes the stream in the
             * finally block even when parsing throws.
             */
            public void parseTokensOrThrow(InputStream in) throws IOException {
                try {
                    String responseString = IOUtils.toString(in);

                    this.setTokensFromResponse(responseString);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }

            public void setOauthToken(String oAuthToken) {
                this.oAuthToken = oAuthToken;
            }

            public void setOauthTokenSecret(String oAuthTokenSecret) {
                this.oAuthTokenSecret = oAuthTokenSecret;
            }
        }

        final UserSuppliedCredentials userCredentials;
        final iAtlasSuppliedCredentials webserviceCredentials;

        /**
         * The user credentials are built first, so a null username or password throws before any
         * web-service state is created.
         */
        public AuthHelper(String username, String password) {
            userCredentials = new UserSuppliedCredentials(username, password);
            webserviceCredentials = new iAtlasSuppliedCredentials();
        }
    }
}
