package com.landeto.ePubReader.android.models.gson;

import java.io.Serializable;

/**
 * One asset credit sent by the page: its text (plain or HTML), the asset type
 * ("mhe-asset-image", ...) and the asset's file path, read by Gson.
 */
public class Credit implements Serializable {
    String text;
    String type;
    String filePath;

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    /**
     * Only the type can be changed after parsing; text and filePath have getters only.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }
}
