/*
 * Provides the peek views shown above and below the content.
 */
package com.landeto.clo.view;

import android.view.View;

public interface EPubViewDataSource {
    View getNextPeekAView();

    View getPreviousPeekAView();
}
