// Stand-in for the Kitaboo reader SDK's BinaryUGCDataReciever (proprietary e-book renderer, not
// rebuilt): the receiver of the binary store's replies, which the SDK hands to the book it shows;
// with no book shown it keeps nothing.
package com.hurix.kitaboo.bookplayer.ugc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BinaryUGCDataReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
