/*
 * Presents an existing list of AssetVO objects, grouped under a category string, as a Resource.
 * The list reference is returned as given, so later changes to it show through getAssetList. The
 * category serves as the display name; each library-list call returns a new empty list, and the
 * thumbnail URI is an empty string.
 */
package com.landeto.cedmobile.model.dao.asset;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;

import java.util.ArrayList;

public class AssetHeaderJ implements Resource {

    private ArrayList<AssetVO> mFullList = null;
    private String category = null;

    public AssetHeaderJ(ArrayList<AssetVO> fullAssetList, String category) {
        mFullList = fullAssetList;
        this.category = category;
    }

    @Override
    public ArrayList<LibraryVO> getLibraryList() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<AssetVO> getAssetList() {
        return mFullList;
    }

    @Override
    public String getResourceDisplayName() {
        return category;
    }

    @Override
    public String getResourceThumbnailUri() {
        return "";
    }
}
