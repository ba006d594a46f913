package com.landeto.cedmobile.controller.util;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileFilter;

/**
 * Checks device models and hides the keyboard.
 */
public class DeviceUtil {
	private static final String  sys_devices_system_cpu = "/sys/devices/system/cpu/";

	public static boolean isKindleFire() {
		// This is an exact match, so other Kindle model names return false.
		return Build.MODEL.equalsIgnoreCase("kindle fire");
	}

	/**
	 * Hides keyboard
	 */
	public static void hideSoftKeyboard(Context context, IBinder windowToken, int flags)
	{
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, flags);
	}

	/**
	 * This method will return number of cores present on device
	 * @return number of cores
	 */
	public static int availableProcessors() {
		// Falls back to 1 when the directory can't be listed or has no matching entries. A null
		// listing throws and is swallowed.
		int cores = 1;
		try {
			// Get directory containing CPU info
			File dir = new File(sys_devices_system_cpu);
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Counts entries like "cpu0" and "cpu7" but not "cpufreq" or "cpuidle".
					if (pathname.getName().matches("cpu[0-9]+")) {
						return true;
					}
					return false;
				}
			});

			// Return the number of cores (virtual CPU devices)
			cores = files.length > 0 ? files.length : cores;
		} catch (Exception e) {}

		return cores;
	}

	/**
	 * This method will return whether device is Chrome player or not
	 * @return boolean
	 */
	public static boolean isChrome() {
		return Build.MODEL.toLowerCase().contains("chrome");
	}

    public static boolean isAmazon() {
        return Build.MANUFACTURER.toLowerCase().contains("amazon");
    }
}
