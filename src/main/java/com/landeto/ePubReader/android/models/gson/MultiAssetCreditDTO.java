package com.landeto.ePubReader.android.models.gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A widget's credits message: the action and every credit of the widget.
 */
public class MultiAssetCreditDTO implements Serializable {
    String action;
    ArrayList<Credit> credits;

    /**
     * Null when the message had no credits key, because Gson leaves absent fields null.
     */
    public ArrayList<Credit> getCredits() {
        return credits;
    }
}
