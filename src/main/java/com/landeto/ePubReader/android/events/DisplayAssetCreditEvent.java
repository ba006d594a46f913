package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.gson.Credit;

import java.util.ArrayList;

/**
 * Asks the reader to show the credits of the assets the user tapped.
 */
public class DisplayAssetCreditEvent {
    private final ArrayList<Credit> credits;

    public DisplayAssetCreditEvent(ArrayList<Credit> credits) {
        // The list is kept as given, so later changes to it show through the event.
        this.credits = credits;
    }

    public ArrayList<Credit> getCredits() {
        return credits;
    }
}
