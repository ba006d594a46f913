/*
 * Holds an action string and a Credit; it implements Serializable so it can be written with Java
 * serialization.
 */
package com.landeto.ePubReader.android.models.gson;

import java.io.Serializable;

public class SingleAssetCreditDTO implements Serializable{
    String action;
    Credit credit;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Credit getCredit() {
        return credit;
    }

    public void setCredit(Credit credit) {
        this.credit = credit;
    }
}
