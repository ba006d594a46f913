/*
 * Builds analytics label strings for assets: each label starts with the first letter of the
 * asset's target audience and a colon, then the asset name, which getAnalyticsBookTitle may
 * further qualify with a parent book name or an all-chapters marker taken from the supplied book
 * list.
 */
package com.landeto.cedmobile.controller.util;

import android.text.TextUtils;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.BookDetailVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.util.List;

public class AnalyticUtils {

    /**
     * Requires a non-empty target audience, since substring(0, 1) throws on an empty string; for
     * audience "Teacher" and asset "Ch 3" found among the chapters of a book named "Algebra", the
     * result is "T:Algebra:Ch 3".
     */
    public static String getAnalyticsBookTitle(AssetDetailWrapper ngwAssetDetailWrapperObject,
                                               List<BookDetailVO> bookDetails) {
        // id of the asset being tracked
        String analyticsBookTitle = ngwAssetDetailWrapperObject.asset.getiAtlasAsset().getAssetID();
        // first letter of the target audience, prepended to the final title
        String audiencePrefix =
                ngwAssetDetailWrapperObject.asset.getiAtlasAsset()
                        .getAssetTargetAudience()
                        .substring(0, 1)
                        + ":";
        // asset name; the parent book name is prefixed when a matching chapter is found
        String bookTitle =
                ngwAssetDetailWrapperObject.asset.getiAtlasAsset()
                        .getAssetName();

        for (BookDetailVO book : bookDetails) {
            // the asset is a whole book
            if (book.getParentBookId().equals(analyticsBookTitle)) {
                // Appended once per matching book, so a duplicate entry in bookDetails repeats the
                // suffix.
                bookTitle += ":all chapters";
            } else if (book.getParentBook().asset.getiAtlasAsset().getAssetID() != null
                    && (book.getParentBookId().equals(analyticsBookTitle)
                    || !book.hasChapterAssets())) {
                // Books with no chapter assets are skipped here unless their parent asset id is
                // null, in which case control falls through to the chapter loop.
                continue;
            } else {
                for (AssetDetailWrapper chapter : book.getChapterAssets()) {
                    if (chapter.asset.getiAtlasAsset().getAssetID().equals(analyticsBookTitle)) {
                        // Prefixes rather than replaces, so when several books list this chapter
                        // their parent names stack in front, the last match outermost.
                        bookTitle =
                                book.getParentBook().asset.getiAtlasAsset().getAssetName()
                                        + ":"
                                        + bookTitle;
                    }
                }
            }
        }
        return audiencePrefix + bookTitle;
    }

    /**
     * Unlike getAnalyticsBookTitle, an empty or null audience is allowed and yields the bare name;
     * audience "Student" with name "Unit 1" gives "S:Unit 1".
     */
    public static String getEventAssetLabel(AssetVO assetVO) {
        StringBuilder labelBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(assetVO.getAssetTargetAudience())) {
            labelBuilder.append(assetVO.getAssetTargetAudience().charAt(0));
            labelBuilder.append(":");
        }
        labelBuilder.append(assetVO.getAssetName());

        return labelBuilder.toString();
    }
}
