package com.landeto.cedmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.accounts.AccountManagerNullDataShadow;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of the start command (README): starts the stand-in server on loopback, points the
 * app at it, launches the manifest's MAIN/LAUNCHER activity under Robolectric and follows the
 * activities it starts, then prints the texts on screen and writes target/start.png.
 * With -Dstart.user and -Dstart.password it first agrees to the splash and signs in on the login
 * screen, and performs the course sync that the app requests. Not part of the test suite (its name matches no surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerNullDataShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first launcher activity; get(0) throws when the manifest declares none.
        launcher.setClassName(context, found.get(0).activityInfo.name);
        Activity activity = launch(launcher);
        String user = System.getProperty("start.user");
        // Follows at most 5 screens and stops early when no activity was started.
        for (int step = 0; step < 5; step++) {
            idle();
            // The splash agreement and the sign-in happen only with start.user; without it the
            // screens are followed as they come.
            if (user != null && activity.findViewById(R.id.agree_btn) != null) {
                activity.findViewById(R.id.agree_btn).performClick();
                idle();
            }
            // Signs in only while there is no server user ID, so later screens with the same
            // button are left alone.
            if (user != null && activity.findViewById(R.id.sign_in_button) != null && AppConfig.getServerUserID() == null) {
                ((EditText) activity.findViewById(R.id.username)).setText(user);
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.sign_in_button).performClick();
                // Waits until the user is signed in or an error dialog is shown.
                StandIns.waitFor(() -> AppConfig.getServerUserID() != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
            }
            // Each started activity is launched in turn; the one before it is left as it is.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = launch(next);
        }
        // Robolectric runs no sync: the host performs the one the app asked for.
        if (AccountUtil.hasAccount() && ShadowContentResolver.getStatus(AccountUtil.getAccount(),
                BooksTestSupport.AUTHORITY).syncRequests > 0) {
            // The screen's text before the sync, so the wait below looks for a change.
            String before = StandIns.texts(activity.getWindow().getDecorView());
            BooksTestSupport.performRequestedSync();
            Activity shown = activity;
            try {
                BooksTestSupport.until(() -> !StandIns.texts(shown.getWindow().getDecorView()).equals(before));
            } catch (AssertionError unchanged) {
                // the screen shows what it shows
            }
        }
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(StandIns.texts(root));
        // The decor view must have been laid out, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
