/*
 * Groups a parent book asset with its chapter assets and ties them to a root asset id and a course
 * id. The constructor wraps the given AssetVO as the parent. addChapterAsset wraps each further
 * AssetVO with the same course and root ids and creates the list on first use.
 */
package com.landeto.cedmobile.model.mob;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookDetailVO implements Serializable {

    private static final long serialVersionUID = 1;

    private AssetDetailWrapper parentBook;
    private List<AssetDetailWrapper> chapterAssets;
    private AssetDetailWrapper childBook;
    private AssetFileData fileData;
    private String rootAssetId;
    private String courseId;

    public BookDetailVO(AssetVO assetVo, String rootAssetId, String courseId) {
        this.parentBook = new AssetDetailWrapper(new CEPAssetVO(assetVo, courseId, rootAssetId));
        this.parentBook.asset.setiAtlasAsset(assetVo);
        // addChapterAsset reads these two fields, so they must be set before any chapter is added.
        this.courseId = courseId;
        this.rootAssetId = rootAssetId;
    }

    public AssetDetailWrapper getParentBook() {
        return this.parentBook;
    }

    public String getParentBookId() {
        return this.parentBook.asset.getBookId();
    }

    public String getRootAssetId() {
        return this.rootAssetId;
    }

    /**
     * Returns null until chapters are set or added.
     */
    public List<AssetDetailWrapper> getChapterAssets() {
        return this.chapterAssets;
    }

    public void setChapterAssets(List<AssetDetailWrapper> chapterAssets) {
        this.chapterAssets = chapterAssets;
    }

    /**
     * Each new chapter wrapper starts as UNSET and is appended in call order.
     */
    public void addChapterAsset(AssetVO assetVO) {

        if (this.chapterAssets == null)
            this.chapterAssets = new ArrayList<AssetDetailWrapper>();

        AssetDetailWrapper wrapper = new AssetDetailWrapper(new CEPAssetVO(assetVO, courseId, rootAssetId));
        this.chapterAssets.add(wrapper);
    }

    /**
     * False for both a null list and an empty one.
     */
    public boolean hasChapterAssets() {
        return getChapterAssets() != null && getChapterAssets().size() > 0;
    }
}
