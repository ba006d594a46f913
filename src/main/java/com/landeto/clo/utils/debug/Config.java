package com.landeto.clo.utils.debug;

import android.content.Context;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Config
{
    /**
     * Global switch read by other code; it is public and mutable, so any caller may flip it at
     * runtime.
     */
    public static boolean DEBUG = true;

    /**
     * When set to true, this will raise a Toast showing the stacktrace
     * of any exception sent to showExceptionToast() method.
     */
    private static boolean TOASTY_ERRORS = true;

    public static void showExceptionToast(Context context, Exception e)
    {
        if(!TOASTY_ERRORS)
            return;

        // The stack trace is captured into a string so it can be shown in a long Toast.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();
        Toast.makeText(context, sStackTrace, Toast.LENGTH_LONG).show();
    }
}
