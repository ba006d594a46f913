/*
 * Shows ImageZoomFragment for a 40 by 20 PNG written to a temporary file, with HTML credits. The
 * window is then laid out at 400 by 800 so the image view has a size. The test checks that the
 * credits are rendered from HTML to plain text, that the image is drawn wider than tall, and that
 * a touch beside the drawn image removes the fragment.
 */
package com.landeto.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.landeto.common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageZoomFragmentTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheImageWithItsCreditsAndClosesOnATapBesideIt() throws Exception {
        File image = tmp.newFile("figure.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                ImageZoomFragment.getInstance(image.getPath(), "Photo &copy; <b>Lab</b>")).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        View root = activity.findViewById(R.id.imageFrame).getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);

        TextView credits = activity.findViewById(R.id.credits_view);
        assertEquals("Photo \u00a9 Lab", credits.getText().toString());
        Rect drawn = ((TouchImageView) activity.findViewById(R.id.imageView)).getDrawableRect();
        // A 40 by 20 image fitted into the 400 by 800 frame keeps its 2:1 aspect, so the drawn
        // rect is wider than tall and not empty.
        assertTrue(drawn.width() > drawn.height() && !drawn.isEmpty());

        // a tap beside the fitted image leaves the zoom screen
        View screen = (View) activity.findViewById(R.id.transparent_block).getParent();
        long now = SystemClock.uptimeMillis();
        // A down event at x 5 and five pixels above the drawn rect's top lands outside the image,
        // in the area around it.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, drawn.top - 5, 0));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ImageZoomFragment));
    }
}
