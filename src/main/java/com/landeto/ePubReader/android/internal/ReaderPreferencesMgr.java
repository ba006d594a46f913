/*
 * Stores reader settings in one private SharedPreferences file through a lazily created singleton:
 * preferred language, downloaded asset names, text zoom, last reading location, annotation
 * migration flags, custom leveled texts, the last search query and the chosen annotation data
 * manager. setmContext must run before any getter or setter, because it opens the file and creates
 * the single editor that every setter reuses. Each setter commits synchronously, so the value is
 * on disk when the call returns.
 */
package com.landeto.ePubReader.android.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;

import java.util.HashSet;
import java.util.Set;

/**
 * Class responsible for managing access to all user preferences on the book.
 */

public class ReaderPreferencesMgr {
    private Context mContext;
    private static ReaderPreferencesMgr mInstance;

    /**
     * Creates the instance on the first call, with no synchronization; the instance has no
     * preferences loaded until setmContext is called on it.
     */
    public static ReaderPreferencesMgr getInstance() {

        if (mInstance == null) {
            mInstance = new ReaderPreferencesMgr();
        }

        return mInstance;
    }

    private ReaderPreferencesMgr() {

    }

    private static final String APP_SHARED_PREF_KEY = "reader_preferences";

    //ePubPreferences
    private static final String PREFERRED_LANGUAGE_KEY = "preferredLanguage";

    public void savePreferredLanguage(String preferredLanguage) {
        editor.putString(PREFERRED_LANGUAGE_KEY, preferredLanguage);
        editor.commit();
    }

    /**
     * Returns null when no language was saved; like every getter here, it throws
     * NullPointerException if setmContext has not run.
     */
    public String getPreferredLanguage() {
        return sharedPreferences.getString(PREFERRED_LANGUAGE_KEY, null);
    }

    //Downloaded state

    private static final String DOWNLOADED_ASSET_NAMES = "downloaded_asset_names";

    public void saveDownloadedState(String assetName) {

        // Works on a copy so the set returned by SharedPreferences is not changed in place; adding
        // a name that is already stored leaves the saved set as it was.
        HashSet<String> assetNamesSet = new HashSet<>(sharedPreferences.getStringSet(DOWNLOADED_ASSET_NAMES, new HashSet<String>()));
        assetNamesSet.add(assetName);
        editor.putStringSet(DOWNLOADED_ASSET_NAMES, assetNamesSet);
        editor.commit();
    }

    public void removeDownloadedState(String assetName) {
        // The stored set is copied before removing; an empty set is the default when nothing
        // was stored yet.
        HashSet<String> assetNamesSet = new HashSet<>(sharedPreferences.getStringSet(DOWNLOADED_ASSET_NAMES, new HashSet<String>()));

        assetNamesSet.remove(assetName);

        editor.putStringSet(DOWNLOADED_ASSET_NAMES, assetNamesSet);

        editor.commit();
    }

    public Set<String> getDownloadedAssetNames() {
        // Returns null when nothing was ever saved, whereas the add and remove paths fall back to
        // an empty set.
        return sharedPreferences.getStringSet(DOWNLOADED_ASSET_NAMES, null);
    }

    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * Assigns to the singleton's fields rather than this object's; mode 0 is Context.MODE_PRIVATE.
     * Calling it again reopens the same file and replaces the shared editor.
     */
    public void setmContext(Context mContext) {
        mInstance.mContext = mContext;
        mInstance.sharedPreferences = mContext.getSharedPreferences(APP_SHARED_PREF_KEY, 0);
        mInstance.editor = mInstance.sharedPreferences.edit();
    }


    //DevicePreferences

    private static final String FONT_SIZE_PREF_KEY = "font_size_pref_key";
    /**
     * getTextZoom falls back to 100 percent; saveTextZoom stores any int as given and does not
     * apply the 50 and 150 bounds below.
     */
    private static final int DEFAULT_TEXT_ZOOM = 100;
    public static final int MAX_TEXT_ZOOM_IN = 150;
    public static final int MAX_TEXT_ZOOM_OUT = 50;

    public void saveTextZoom(int persentageToZoom) {

        editor.putInt(FONT_SIZE_PREF_KEY, persentageToZoom);
        editor.commit();
    }

    public int getTextZoom() {
        return sharedPreferences.getInt(FONT_SIZE_PREF_KEY, DEFAULT_TEXT_ZOOM);
    }

    private static final String LAST_LOCATION_LOCAL = "last_location_local";
    private static final String IS_LAST_LOC_EVT_HANDLED = "is_last_location_evt_handled";


    public void setLastLocationLocal(String lastLocationLocal) {

        editor.putString(LAST_LOCATION_LOCAL, lastLocationLocal);
        editor.commit();

    }

    public String getLastLocationLocal() {

        return sharedPreferences.getString(LAST_LOCATION_LOCAL, null);
    }


    public void setLastLocationEvtHandled(boolean hasBeenHandled) {

        // Setters guarded like this one silently do nothing before setmContext, instead of
        // throwing.
        if (editor != null) {
            editor.putBoolean(IS_LAST_LOC_EVT_HANDLED, hasBeenHandled);
            editor.commit();
        }
    }

    public boolean isLastLocationEvtHandled() {

        return sharedPreferences.getBoolean(IS_LAST_LOC_EVT_HANDLED, false);
    }

    private static final String V1_ANNOTATION_MIGRATION_PREFIX = "com.mhe.annotationMigratorV1";
    private static final String V2_ANNOTATION_MIGRATION_PREFIX = "com.mhe.annotationsMigratorV2";

    public void setHasMigratedBookToV2(String bookId) {

        // The key is the prefix with the book id appended, so each book gets its own flag; a book
        // with no stored key reads as false.
        editor.putBoolean(V1_ANNOTATION_MIGRATION_PREFIX + bookId, true);
        editor.commit();
    }

    public boolean hasMigratedBookToV2(String bookId) {
        return sharedPreferences.getBoolean(V1_ANNOTATION_MIGRATION_PREFIX + bookId, false);
    }

    public void setHasMigratedBookToV2Stable(String bookId) {

        editor.putBoolean(V2_ANNOTATION_MIGRATION_PREFIX + bookId, true);
        editor.commit();
    }

    public boolean hasMigratedBookToV2Stable(String bookId) {
        return sharedPreferences.getBoolean(V2_ANNOTATION_MIGRATION_PREFIX + bookId, false);
    }


    public void setCustomLeveledText(String level, String text) {

        // The level string itself is the preference key, so it shares the file with the fixed keys
        // above; the remove-then-put sequence leaves only the new text.
        if (editor != null) {
            removeCustomLeveledText(level);
            editor.putString(level, text);
            editor.commit();
        }
    }

    public String getCustomLeveledText(String xLevel) {

        // Returns an empty string, not null, when nothing is stored for the level.
        return sharedPreferences.getString(xLevel, "");
    }

    public void removeCustomLeveledText(String xLevel) {

        if (editor != null) {
            editor.remove(xLevel);
            editor.commit();
        }
    }


    private static final String SEARCH_QUERY_FROM_LAST_SESSION_KEY = "search_query_from_last_session";

    public String getSearchQuery() {
        return sharedPreferences.getString(SEARCH_QUERY_FROM_LAST_SESSION_KEY, null);
    }

    public void setSearchQuery(String searchQuery) {
        if (editor != null) {
            editor.putString(SEARCH_QUERY_FROM_LAST_SESSION_KEY, searchQuery);
            editor.commit();
        }
    }


    private static final String DATA_MANAGER_TYPE = "data_manager_type";

    public DataManagersType getCurrentDataMngrType() {

        // The enum is stored by ordinal: an absent value reads as 0, the first declared constant,
        // and a stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        return DataManagersType.values()[sharedPreferences.getInt(DATA_MANAGER_TYPE, 0)];
    }


    public void setCurrentDataMngrType(DataManagersType currentDataMngrType) {
        if (editor != null) {
            // Saves the ordinal, so reordering DataManagersType constants changes what values that
            // are already saved map to.
            editor.putInt(DATA_MANAGER_TYPE, currentDataMngrType.ordinal());
            editor.commit();
        }
    }


}
