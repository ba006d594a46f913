/*
 * Drives MheDownloadView through clicks and progress updates, recording each listener call
 * together with the view's state when the call arrives. Clicks move the view from not started to
 * processing, then back to not started with progress reset to 0. Progress of 100 sets it complete,
 * after which a click reports open. A second test builds the view from an attribute set with
 * initial state 1 and finds it processing.
 */
package com.landeto.common.view.downloadView;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.landeto.common.R;
import com.landeto.common.view.downloadView.MheDownloadView.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MheDownloadViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void tapsStartAndStopADownloadAndProgressCompletesIt() {
        MheDownloadView view = new MheDownloadView(activity, Robolectric.buildAttributeSet().build());
        List<String> calls = new ArrayList<>();
        view.setOnClickListeners(new MheDownloadView.OnClickListeners() {
            public void onStartClicked(MheDownloadView v) { calls.add("start " + v.getState()); }
            public void onStopClicked(MheDownloadView v) { calls.add("stop " + v.getState()); }
            public void onCompletedClicked(MheDownloadView v) { calls.add("open " + v.getState()); }
        });
        // At first the not-started icon is visible and the processing view is invisible. The two
        // swap when the state changes.
        View icon = view.getViewForState(State.NOT_STARTED), progress = view.getViewForState(State.PROCESSING);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        view.performClick();
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress is set to 40 while processing. The stop click that follows resets it to 0 and
        // shows the icon again.
        view.setProgress(40f, false);
        view.performClick();
        assertEquals(0f, view.getProgress(), 0f);
        assertEquals(View.VISIBLE, icon.getVisibility());

        view.performClick();
        view.setProgress(100f, false);
        assertEquals(State.COMPLETE, view.getState());
        view.performClick();
        // Each entry shows the state after the click: start reports PROCESSING and stop reports
        // NOT_STARTED. So the state changes before the listener is called.
        assertEquals(List.of("start PROCESSING", "stop NOT_STARTED", "start PROCESSING", "open COMPLETE"), calls);
    }

    @Test
    public void startsInTheStateTheLayoutGives() {
        MheDownloadView view = new MheDownloadView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mhe_download_initialState, "1").build());
        assertEquals(State.PROCESSING, view.getState());
        assertEquals(View.VISIBLE, view.getViewForState(State.PROCESSING).getVisibility());
    }
}
