/*
 * Base activity for the library that provides fragment add, replace and remove helpers, a reusable
 * progress spinner, and several alert dialog variants. It registers with the event bus in onStart
 * and unregisters in onDestroy. Its TalkBack flag is refreshed on each resume. At most one
 * two-button dialog is shown at a time across all instances, tracked by a static field that the
 * dialog's button handlers and onDestroy clear. Fragment tags are the fragment's canonical class
 * name, so each fragment class maps to one tag. Back press clears the fragment back stack and
 * closes the activity.
 */
package com.landeto.ePubReader.android.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.utils.BusProvider;

public abstract class BaseSDKActivity extends AppCompatActivity
        implements BaseSDKFragment.BaseSDKFragmentCallback {
    // Fields.
    private ProgressDialog progressDialog;
    // Shared so that only one dual-button dialog is shown at a time.
    private static AlertDialog alertDialog;
    /**
     * True only while accessibility is enabled and touch exploration is on. It is recomputed in
     * every onResume, so it is stale before the first resume.
     */
    protected boolean isTalkbackOn = false;

    // Overridden methods.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccessibilityManager accessManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        isTalkbackOn = accessManager.isEnabled() && accessManager.isTouchExplorationEnabled();
    }

    @Override
    protected void onDestroy() {
        // Only the activity that created the shared dialog dismisses it, because the owner was set
        // in showAlertWithDualBtns. Clearing the static field lets a later activity show a new
        // two-button dialog.
        if (alertDialog != null && alertDialog.getOwnerActivity() == this) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
        BusProvider.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final String NON_EMPTY_STATE_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String NON_EMPTY_STATE_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // One fixed entry is always written before the framework saves its own state, so the saved
        // bundle is never empty.
        outState.putString(NON_EMPTY_STATE_KEY, NON_EMPTY_STATE_VALUE);
        super.onSaveInstanceState(outState);
    }

    // Public methods.

    /**
     * This will replace a fragment with a new one and add the fragment to the back stack
     *
     * @param fragment       fragment to replace
     * @param containerResId container to place the fragment
     */
    public void replaceFragment(Fragment fragment, int containerResId) {
        // Two fragments of the same class get the same tag, so getFragment returns just one of
        // them.
        String tag = BaseSDKFragment.getFragmentTag(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerResId, fragment, tag);
        transaction.addToBackStack(tag);
        // A plain commit throws if it runs after the state is saved. The addFragment methods use
        // commitAllowingStateLoss instead.
        transaction.commit();
    }

    /**
     * Removes a fragment from the backstack
     *
     * @param fragment fragment to remove
     */
    public void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Gets a fragment from the backstack via the tag
     *
     * @param tag fragment tag
     */
    public Fragment getFragment(String tag) {
        // A null or empty tag returns null without querying the FragmentManager.
        if (!TextUtils.isEmpty(tag)) {
            return getSupportFragmentManager().findFragmentByTag(tag);
        }

        return null;
    }

    /**
     * Adds a new Fragment to the content frame and return tag
     *
     * @param fragment fragment to add
     */
    public String addFragment(Fragment fragment) {
        String tag = BaseSDKFragment.getFragmentTag(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The layout must contain a view with the content_frame id, or the transaction fails.
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();

        return tag;
    }

    /**
     * Adds a new Fragment to a specific container and return tag
     *
     * @param fragment fragment to add
     */
    public String addFragment(Fragment fragment, int containerResId) {
        String tag = BaseSDKFragment.getFragmentTag(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerResId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();

        return tag;
    }

    /**
     * Shows a progress dialog with the given message.
     *
     * @param message The message for the dialog.
     */
    public void showProgressDialog(String message) {
        // The dialog is created once and reused, so each call only swaps the message.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);

        // Nothing is shown once the activity is finishing. The message is still updated for a
        // later show.
        if (isFinishing() == false)
            progressDialog.show();
    }

    /**
     * Hides the progress dialog.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && isFinishing() == false)
            progressDialog.dismiss();
    }

    /**
     * Shows an alert with the given message.
     *
     * @param message The message for the dialog.
     */
    public void showAlert(String message) {
        // A new dialog is built on every call, and it stays cancelable by back press or an outside
        // touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.show();
    }

    public void showAlertWithSingleBtn(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // This local variable shadows the static field, so these dialogs are not tracked and
        // several can be open at once.
        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        alertDialog.setTitle(title);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                    }
                });

        // With both cancel paths off, the OK button is the only way to close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void showAlertWithSingleBtnWithListener(String message, String title,
                                                   DialogInterface.OnClickListener buttonAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        alertDialog.setTitle(title);
        // The caller's listener receives the positive button click directly.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.alert_ok), buttonAction);

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void showAlertWithDualBtns(String message, String title,
                                      final DialogInterface.OnClickListener postiveButtonClickHandler,
                                      String btnNegativeTitle,
                                      final DialogInterface.OnClickListener negativeButtonClickHandler) {
        // The static field spans all instances, so a call made while any two-button dialog is
        // showing does nothing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            DialogInterface.OnClickListener postiveButtonClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller's handler runs first, then the shared slot is cleared so
                            // the next call can show a dialog.
                            postiveButtonClickHandler.onClick(dialog, which);
                            alertDialog = null;
                        }
                    };

            DialogInterface.OnClickListener negativeButtonClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negativeButtonClickHandler.onClick(dialog, which);
                            alertDialog = null;
                        }
                    };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            // The title argument becomes the positive button's label. The dialog itself gets no
            // title.
            builder.setPositiveButton(title, postiveButtonClick);
            builder.setNegativeButton(btnNegativeTitle, negativeButtonClick);
            alertDialog = builder.create();
            // The owner lets onDestroy tell whether this activity created the shared dialog.
            alertDialog.setOwnerActivity(this);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // popBackStack only queues a pop, so the entry count stays the same during the loop and
        // one pop is queued per entry; for example, 3 entries queue 3 pops. The activity then
        // finishes in every case instead of returning to a previous fragment.
        final FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        finish();
    }

    /**
     * Initializes the toolbar for the activity
     */
    protected void setUpToolBar(int upIndicatorDrawableId) {
        // Without an action bar, the call does nothing.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            //hide the toolbar title
            actionBar.setDisplayShowTitleEnabled(false);

            //show an up button
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(upIndicatorDrawableId);
        }
    }

    /**
     * This satisfies the fragment callback. Note the argument order: the message comes first when
     * passed to showAlertWithSingleBtn.
     */
    @Override
    public void showDialog(final String title, final String message) {
        showAlertWithSingleBtn(message, title);
    }
}
