/*
 * Robolectric tests of starting the app and signing in: the launcher screen, the first-launch
 * splash, form sign-in with good, wrong and missing input, offline sign-in, single sign-on links,
 * the info overlay and sign-out. Each test starts the environment with StandIns.start() and
 * destroys the REST adapter afterwards. loginScreen() clears the first-launch flag so the form
 * shows at once. Results that arrive in the background are polled with StandIns.waitFor on
 * AppConfig values or on the AccountManager accounts of the app's type, while dialogs are read
 * through ShadowDialog.
 */
package com.landeto.cedmobile.view.activity;

import static com.landeto.cedmobile.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.StandIns;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AuthConstants;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.view.fragment.info.InfoFragmentTabFragment;
import com.landeto.cedmobile.view.fragment.login.LoginFragment;
import com.landeto.iatlasretro.service.SessionService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.accounts.AccountManagerNullDataShadow;
import org.robolectric.shadows.ShadowDialog;

import retrofit.RetrofitError;

/** Start, first launch, sign-in (online, offline, SSO), info overlay and sign-out against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerNullDataShadow.class)
public class LoginActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * AccountManager for the application, read to see which accounts sign-in created.
     */
    private final AccountManager accounts = AccountManager.get(context);

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Destroying the adapter after each test keeps one test's session or token from carrying
        // into the next.
        iAtlasRestAdapter.destroy();
    }

    private LoginActivity loginScreen() {
        // Left set, the flag makes the activity show the first-launch statement instead of the
        // form, as firstLaunchShowsSplashThenLogin checks.
        AppConfig.setFirstLaunch(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void signIn(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only starts sign-in; callers wait for its result themselves.
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /** The link that opens the app signed in by single sign-on, as teacher1. */
    private static Intent ssoLink() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.landeto.cedmobile://sso?t=sso-teacher1"));
    }

    private Account[] appAccounts() {
        return accounts.getAccountsByType(AuthConstants.ACCOUNT_TYPE);
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog has been shown, so waitFor can poll it.
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void launcherWithoutSessionOpensLogin() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // With no account signed in, the launcher starts LoginActivity straight away.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstLaunchShowsSplashThenLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.statement));
        activity.findViewById(R.id.agree_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.sign_in_button));
        // Agreeing replaces the statement with the sign-in form and clears the first-launch flag.
        assertTrue(!AppConfig.getFirstLaunch());
    }

    @Test
    public void signInCreatesAccountAndOpensBooks() throws Exception {
        LoginActivity activity = loginScreen();
        signIn(activity, "student1", "student1pass");
        // Sign-in finishes in the background, so the test waits for the server user ID. It then
        // expects one account named student1 carrying a session ID, student1 stored as last user,
        // the server ID 1001 and a start of NavigationActivity.
        waitFor(() -> AppConfig.getServerUserID() != null);
        Account account = appAccounts()[0];
        assertEquals("student1", account.name);
        assertNotNull(accounts.getUserData(account, AuthConstants.PARAM_SESSION_ID));
        assertEquals("student1", AppConfig.getLastUser());
        assertEquals("1001", AppConfig.getServerUserID());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        LoginActivity activity = loginScreen();
        signIn(activity, "student1", "nope");
        waitFor(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.error_incorrect_password), dialogMessage());
        // A rejected password shows the incorrect-password dialog and creates no account.
        assertEquals(0, appAccounts().length);
    }

    @Test
    public void emptyFieldShowsFieldError() {
        LoginActivity activity = loginScreen();
        signIn(activity, "", "student1pass");
        EditText username = activity.findViewById(R.id.username);
        // Only the empty field gets an error, and the check happens on the click itself, so there
        // is nothing to wait for.
        assertEquals(activity.getString(R.string.error_username_required), String.valueOf(username.getError()));
        assertNull(((EditText) activity.findViewById(R.id.password)).getError());
    }

    @Test
    public void offlineSignInTakesTheLastUsersPassword() throws Exception {
        AppConfig.setLastUser("student1");
        AppConfig.setUserPassword("student1pass");
        // With no active network, sign-in is checked against the saved last user and password: a
        // mismatch shows the no-network message, while the saved password signs in after a single
        // idle, without waiting.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = loginScreen();
        signIn(activity, "student1", "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_no_network), dialogMessage());
        signIn(activity, "student1", "student1pass");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("student1", appAccounts()[0].name);
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ssoLinkSignsIn() throws Exception {
        AppConfig.setFirstLaunch(false);
        Robolectric.buildActivity(NavigationActivity.class, ssoLink()).setup();
        waitFor(() -> appAccounts().length == 1 && AppConfig.getServerUserID() != null);
        assertEquals("teacher1", appAccounts()[0].name);
        // A single sign-on stores an empty password on the account and records the SSO
        // authentication type.
        assertEquals("", accounts.getPassword(appAccounts()[0]));
        assertEquals(AppConfig.AuthenticationTypes.SSO, AppConfig.getAuthenticationType());
    }

    @Test
    public void aFirstLaunchBySsoLinkOpensTheLoginScreenOnce() throws Exception {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, ssoLink()).setup().get();
        waitFor(() -> appAccounts().length == 1 && AppConfig.getServerUserID() != null);
        // Drains the queue of started activities and counts the LoginActivity starts, so a second
        // start fails the test; unlike ssoLinkSignsIn, the first-launch flag is not cleared here.
        int logins = 0;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            logins += LoginActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, logins);
    }

    @Test
    public void ssoLinkOfAnotherUserDeletesThePreviousUsersFiles() throws Exception {
        AppConfig.setFirstLaunch(false);
        AppConfig.setLastUser("student1");
        // A file sits in the assets directory while student1 is the last user; the link signs in
        // teacher1, and the file must then disappear.
        File book = new File(AppConfig.getAssetsDir(), "A103/A103.pdf");
        book.getParentFile().mkdirs();
        assertTrue(book.createNewFile());
        Robolectric.buildActivity(NavigationActivity.class, ssoLink()).setup();
        waitFor(() -> !book.exists());
    }

    @Test
    public void aUserWithoutRolesSignsIn() throws Exception {
        LoginActivity activity = loginScreen();
        // guest1 has no roles, yet sign-in must complete and record guest1 as the last user.
        signIn(activity, "guest1", "guest1pass");
        waitFor(() -> AppConfig.getServerUserID() != null);
        assertEquals("guest1", AppConfig.getLastUser());
    }

    @Test
    public void infoButtonShowsOverlayAndBackClosesIt() {
        LoginActivity activity = loginScreen();
        activity.findViewById(R.id.info_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info button adds the info fragment together with a modal mask; back removes it and
        // leaves LoginFragment in the container.
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag(InfoFragmentTabFragment.INFO_FRAGMENT);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("modalMask"));
        assertNotNull(info.getView().findViewById(android.R.id.tabhost));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(InfoFragmentTabFragment.INFO_FRAGMENT));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.generic_fragment_container) instanceof LoginFragment);
    }

    @Test
    public void signOutEndsSessionAndRemovesAccount() throws Exception {
        LoginActivity activity = loginScreen();
        signIn(activity, "student1", "student1pass");
        waitFor(() -> AppConfig.getServerUserID() != null);
        String sessionId = accounts.getUserData(appAccounts()[0], AuthConstants.PARAM_SESSION_ID);
        // A session service built on the app's adapter deletes this account's session on the
        // server, then the local accounts are removed. A later session query must fail with either
        // a RetrofitError or an UnauthorizedException.
        SessionService sessions = iAtlasRestAdapter.getInstance().create(SessionService.class);
        assertEquals(200, sessions.deleteSession(sessionId).getStatus());
        AuthUtil.removeAccounts(null, null);
        assertEquals(0, appAccounts().length);
        try {
            sessions.getSession();
            throw new AssertionError("session still open");
        } catch (RetrofitError | com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException e) {
            // the server no longer knows the token
        }
    }
}
