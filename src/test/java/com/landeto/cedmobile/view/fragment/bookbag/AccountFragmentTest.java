/*
 * Signs in as student1 through BooksTestSupport, opens NavigationActivity and runs the sync it
 * requested. It then opens the account screen from the toolbar's account action view and checks
 * the given name, initials and user name shown there. Confirming sign-out in the dialog must
 * finish the activity, leave no account and start LoginActivity. The server kept by
 * BooksTestSupport is stopped once after the class.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.view.activity.LoginActivity;
import com.landeto.cedmobile.view.activity.NavigationActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @AfterClass
    public static void stopServer() {
        BooksTestSupport.stop();
    }

    @Test
    public void theAccountScreenShowsTheUserAndSignsOut() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The activity only requests the sync during setup, so the test runs it here; the account
        // item is polled for because it may appear only after that.
        BooksTestSupport.performRequestedSync();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        BooksTestSupport.until(() -> toolbar.getMenu().findItem(R.id.action_account) != null);

        // The click goes to the item's action view, not through the menu, so the view's own
        // listener opens the account screen.
        toolbar.getMenu().findItem(R.id.action_account).getActionView().performClick();
        // The account fields are looked up through the activity, so the wait lasts until the
        // account screen's views are attached.
        BooksTestSupport.until(() -> activity.findViewById(R.id.account_given_name) != null);
        assertEquals("Sam Rivera", ((TextView) activity.findViewById(R.id.account_given_name)).getText().toString());
        assertEquals("SR", ((TextView) activity.findViewById(R.id.account_initials)).getText().toString());
        assertEquals("student1", ((TextView) activity.findViewById(R.id.account_username)).getText().toString());

        activity.findViewById(R.id.account_logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BooksTestSupport.until(activity::isFinishing);
        assertFalse(AccountUtil.hasAccount());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
