/*
 * Supplies LTI launch parameters as a string map; FirebaseContext reads the base URL, user id and
 * roles from it.
 */
package com.landeto.ePubReader.android.models;

import java.util.HashMap;

public interface LTIContext {

    public HashMap<String,String> getParams();

}
