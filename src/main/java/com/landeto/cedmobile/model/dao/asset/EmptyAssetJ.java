/*
 * A Resource with nothing in it: each call returns a new empty library list or asset list, and the
 * display name and thumbnail URI are empty strings, so callers never get null from it.
 */
package com.landeto.cedmobile.model.dao.asset;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;

import java.util.ArrayList;

public class EmptyAssetJ implements Resource {

    @Override
    public ArrayList<LibraryVO> getLibraryList() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<AssetVO> getAssetList() {
        return new ArrayList<>();
    }

    @Override
    public String getResourceDisplayName() {
        return "";
    }

    @Override
    public String getResourceThumbnailUri() {
        return "";
    }
}
