package com.landeto.cedmobile.controller.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.landeto.common.utils.MHEDeviceUtils;

import org.springframework.util.Assert;

/**
 * Converts density units and reads display size and orientation.
 */
public class DisplayUtil {

	/**
	 * Returns pixels based on density of device for given DP
	 * @param context to access the resources
	 * @param dp value in DP
	 * @return pixels
	 */
	public static float px2dp(Context context, float dp) {
	    // In spite of its name, this converts dp to px, the same as dp2px.
	    Assert.notNull(context);
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
	            .getDisplayMetrics());
	}
	
	/**
	 * Returns pixels based on density of device for given DP
	 * @param context to access the resources
	 * @param dp value in DP
	 * @return pixels
	 */
	public static float dp2px(Context context, float dp) {
	    // DENSITY_DEFAULT is 160, so 10dp at 480dpi gives 10 × 3 = 30px.
	    final float scale = context.getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
	    return dp * scale;
	}
	
	/**
	 * Returns orientation of the device
	 * @param context to access the resources
	 * @return Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE
	 */	
	public static int getDeviceOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Returns whether device is tablet or not
	 * @return returns true if device is tablet otherwise false
	 */
	public static boolean isTablet(Activity activity) {
		return MHEDeviceUtils.isTablet(activity);
	}
	
	/**
	 * Returns the shorter side of the display
	 * @param context to access the resources
	 * @return shorter side of the display in pixels
	 */
	public static int getDeviceDisplayWidthInPixels(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point deviceSize = new Point();
		
		Display display = windowManager.getDefaultDisplay();
		display.getSize(deviceSize);

		// Returns the smaller dimension, so the value doesn't change with rotation.
		return (deviceSize.x < deviceSize.y) ? deviceSize.x : deviceSize.y;
	}
	
	public static double getDisplaySize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		int dens=dm.densityDpi;
		// This uses densityDpi rather than the exact xdpi/ydpi, so the diagonal is approximate.
		// For example, 1080×1920 at 480dpi gives 2.25 × 4 inches, about 4.59 inches.
		double wi=(double)width/(double)dens;
		double hi=(double)height/(double)dens;
		double x = Math.pow(wi,2);
		double y = Math.pow(hi,2);
		double screenInches = Math.sqrt(x+y);
		return screenInches;
	}
	
	public static final int getColor(Context context, int colorId){
		final int version = Build.VERSION.SDK_INT;
		// Resources.getColor(int) is deprecated from API 23, so ContextCompat is used there.
		if(version >= 23) {
			return ContextCompat.getColor(context, colorId);
		} else {
			return context.getResources().getColor(colorId);
		}
	}

	/**
	 * This method will return whether device is Chrome player or not
	 * @return boolean
	 */
	public static boolean isChrome() {
		return Build.MODEL.toLowerCase().contains("chrome");
	}

}
