/*
 * Abstract AppCompatActivity base holding only a log tag taken from its simple class name.
 */
package com.landeto.cedmobile.view.activity.base;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseFragmentActivity extends AppCompatActivity {

    private static final String LOG_TAG = BaseFragmentActivity.class.getSimpleName();
}
