/*
 * Relays one sync broadcast to an in-app listener. onReceive checks the action, reads the
 * serialized asset list from the intent and calls the listener given to the constructor only when
 * that list is present.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils;
import com.landeto.cedmobile.model.mob.CEPAssetVO;

import java.util.List;

/**
 * Hands the assets that the sync found changed (SyncUtils.BOOK_UPDATE_ACTION) to its listener.
 * Other actions it is registered for are ignored.
 */
public class BookUpdateReceiver extends BroadcastReceiver {

    public interface AssetUpdateListener {
        void onAssetUpdateReceived(List<CEPAssetVO> assets);
    }

    private final AssetUpdateListener listener;

    public BookUpdateReceiver(AssetUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        if (SyncUtils.BOOK_UPDATE_ACTION.equals(intent.getAction())) {
            List<CEPAssetVO> assets = (List<CEPAssetVO>) intent.getSerializableExtra(SyncUtils.ASSETS_TO_UPDATE_KEY);
            // A missing or empty list produces no callback, so the listener never gets an empty
            // update.
            if (assets != null && !assets.isEmpty()) {
                listener.onAssetUpdateReceived(assets);
            }
        }
    }
}
