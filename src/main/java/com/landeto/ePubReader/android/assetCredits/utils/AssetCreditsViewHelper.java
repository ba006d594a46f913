package com.landeto.ePubReader.android.assetCredits.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.models.gson.Credit;
import com.landeto.ePubReader.android.server.ReaderWebServer;

import java.net.URI;

/**
 * Picks the thumbnail for a credit: an image loaded from its file path, otherwise a bundled icon
 * chosen by its asset type.
 */
public class AssetCreditsViewHelper {

    private Context mContext;

    public AssetCreditsViewHelper(Context context) {
        mContext = context;
    }

    public void setDrawable(Credit mCredit, ImageView creditThumb) {
        Drawable drawable = null;
        // if there is a File path, set it as the image
        if (!TextUtils.isEmpty(mCredit.getFilePath())) {
            String normalizedFilePath = normalizeFilePath(mCredit.getFilePath());
            drawable = BitmapDrawable.createFromPath(normalizedFilePath);
        } else {
            // else try to get a proper image based on the type or id of the Credit
            if (TextUtils.isEmpty(mCredit.getType())) {
                //check if one of these credit tags are present in the text
                final String[] assetTypes = new String[]{
                        "mhe-asset-audio",
                        "mhe-asset-video",
                        "mhe-asset-text",
                        "mhe-asset-image",
                        "mhe-asset-other",
                };
                // Every tag is checked with no break, so when the text holds several tags the last
                // one in this array wins.
                for (String type : assetTypes) {
                    // Throws if the credit has neither a file path nor text, since getText is
                    // dereferenced here.
                    if (mCredit.getText().contains(type))
                        mCredit.setType(type);
                }
                // Falls back to "other" so the switch below never sees an empty type, and the
                // result is stored on the credit itself.
                if (TextUtils.isEmpty(mCredit.getType()))
                    mCredit.setType("mhe-asset-other");
            }
            // A type matching no case leaves the drawable null, which clears the thumbnail; a null
            // type throws here.
            switch (mCredit.getType()) {
                case "mhe-asset-audio":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_audio);
                    break;
                case "mhe-asset-video":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_video);
                    break;
                case "mhe-asset-text":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_text);
                    break;
                case "mhe-asset-image":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_img);
                    break;
                // Widgets share the generic "other" icon.
                case "mhe-asset-widget":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_other);
                    break;
                case "mhe-asset-other":
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.credits_icon_other);
                    break;
            }
        }
        creditThumb.setImageDrawable(drawable);
    }

    /*
   * Normalize a uri to create a new uri with all the unnecessary parts of the url removed.
   * then search for this normalized uri within the web server
   */
    private String normalizeFilePath(String filePath) {
        // URI.create throws IllegalArgumentException on a path that is not a valid URI, for
        // example one with unescaped spaces.
        URI uri = URI.create(filePath);
        // Removes "." and ".." segments, for example "a/b/../c.png" becomes "a/c.png", before the
        // web server is asked to map it to a file.
        URI normalizedUri = uri.normalize();
        String normalizedFilePath = ReaderWebServer.getInstance().getFilePathFromHttpPath(normalizedUri.toString());
        return normalizedFilePath;
    }
}
