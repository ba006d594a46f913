/*
 * Walks the main activity as a signed-in student. The test waits for the book list to fill the
 * content frame, then opens the third of the drawer's three items to show the settings. It then
 * taps the third settings row and confirms the dialog. Finally it expects the account to be
 * removed, the activity to be finishing and the login screen to be started. Each step polls with
 * until because fragments and list rows appear after the calls that cause them.
 */
package com.landeto.cedmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.view.fragment.bookbag.BookListFragment;
import com.landeto.cedmobile.view.fragment.settings.SettingsFragment;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CentralFragmentActivityTest {

    /**
     * Stops the shared test server after the last test in the class.
     */
    @AfterClass
    public static void stopServer() {
        BooksTestSupport.stop();
    }

    @Test
    public void theDrawerOpensTheSettingsWhichSignOut() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        CentralFragmentActivity activity = Robolectric.buildActivity(CentralFragmentActivity.class).setup().get();
        // The content fragment is attached after setup returns, so the test waits for it before
        // checking its type.
        BooksTestSupport.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookListFragment);

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        // Position 2 is the third drawer entry, which leads to the settings fragment.
        shadowOf(drawer).performItemClick(2);
        BooksTestSupport.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);

        // General section: its title, low bandwidth, sign out (with the account's name).
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView options = settings.getListView();
        // The three rows named above appear after the fragment does, and index 2 is sign out.
        BooksTestSupport.until(() -> options.getChildCount() == 3);
        shadowOf(options).performItemClick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out completes after the click returns, so the test waits until the account is gone
        // and the activity is finishing.
        BooksTestSupport.until(() -> !AccountUtil.hasAccount() && activity.isFinishing());
        // The next activity started by the finishing activity shows where sign-out leads.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
