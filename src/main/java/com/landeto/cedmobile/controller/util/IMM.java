/*
 * Hides the soft keyboard for the window identified by windowToken, using the input method service
 * taken from the given context.
 */
package com.landeto.cedmobile.controller.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class IMM {

    public static void hideKeyboard(Context context, IBinder windowToken) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(windowToken, 0);

    }

}
