/*
 * Declares the Java side of a native ePub library, which a static initializer loads once. Books
 * and locations live in native memory and are passed around as long handles. A container handle
 * comes from createSingleEPubContainer or createContainer, and location (CFI) handles are derived
 * from it; most other calls take these handles back. Every method is static synchronized, so all
 * calls share the class lock and run one at a time across threads. A slow native call therefore
 * blocks every other caller.
 */
package com.landeto.ePubReader.android.nativeGlue;

import com.landeto.ePubReader.android.audioSync.models.MediaParObject;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadCfi;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPort;

public class NativeGlue {

    // Loads the native ePub library when the class is first used.

    static {
        // System.loadLibrary turns the name into the platform file name, libepubNative.so on
        // Android. If loading fails, the error escapes class initialization and every later use of
        // NativeGlue fails.
        System.loadLibrary("epubNative");
    }

    /**
     * Opens one book file and returns the container handle that almost every other method here
     * takes as its first argument.
     */
    public static synchronized native long createSingleEPubContainer(String bookFilePath);

    public static synchronized native long createContainer(String[] containerValues);

    public static synchronized native long createCFIFromStableSpine(long containerObjRef, String stableId);

    public static synchronized native long getCFIFromPath(long containerObjRef, String path);

    public static synchronized native String getPathFromCfi(long containerObjRef, long cfiObjRef);

    public static synchronized native long getCfiForPage(long containerObjRef, String pageId);

    /**
     * Maps a location to the index of the package that contains it; SearchItem uses this index to
     * pick a data source's title.
     */
    public static synchronized native int getPkgIndexForLocation(long containerObjRef, long cfiObjRef);

    /**
     * Builds a location handle for the spine item at the given position within the container.
     */
    public static synchronized native long getCFIFromSpineIndex(long containerObjRef, int position);

    public static synchronized native long getCFIFromSpineId(long containerObjRef, String spineID);

    public static synchronized native String getSpineIdFromSpineIdRef(long containerObjRef, String navElement);

    /**
     * Installs a package, identified by its stable id, at the given index in the container,
     * reporting success as a boolean.
     */
    public static synchronized native boolean installPackage(long containerObjRef, String packageNameStableId, int index);

    public static synchronized native long uninstallPackage(long containerObjRef, int pkgIndex);

    public static synchronized native int getCurrentRenditionIndex(long containerObjRef);

    /**
     * Switches the active rendition; getCurrentRenditionIndex reads back the value that was set.
     */
    public static synchronized native boolean setCurrentRenditionIndex(long containerObjRef, int index);

    /**
     * @param containerObjRef native handle for current book
     * @param textToFind text to search for
     * @return Object[] search results
     */
    public static synchronized native Object[] getSearchResults(long containerObjRef, String textToFind);

    /**
     * Returns -1 when the handle does not resolve to a spine item; SafeNative wraps this call and
     * turns -1 into an exception.
     */
    public static synchronized native int getSpineFromCfi(long cfiObjRef);

    /**
     * Parses a stored string form back into a location handle, the reverse of getStringRepCFI, so
     * locations can be saved as text.
     */
    public static synchronized native long getCFIFromStringRep(String representation);

    public static synchronized native String helloFromNative();

    public static synchronized native String createBookUUID(long containerObjRef);

    public static synchronized native String createSpineIDRefFromLocation(long containerObjRef, long cfiObjRef);

    /**
     * Steps from the given location to the adjacent location in linear reading order; goFwd
     * chooses the direction.
     */
    public static synchronized native long getLinearCFI(long containerObjRef, long cfiObjRef, boolean goFwd);

    public static synchronized native long getFirstLocationForPkg(long containerObjRef, int index);

    public static synchronized native String getBookIdentifier(long containerObjRef);

    /**
     * Returns the table of contents for the package at the given index as a generic array that
     * callers must cast.
     */
    public static synchronized native Object[] getTocForPackage(long containerObjRef, int index);

    public static synchronized native Object reflectObjectFromNative(Object obj);

    public static synchronized native String reflectStringFromNative(String string);

    /**
     * Sets the directory that the native search reads from; call it before getSearchResults on the
     * same container.
     */
    public static synchronized native void setSearchDirectory(long containerObjRef, String searchTargetDirectory);

    /**
     * Each method's name, parameter types and package path form its JNI symbol, so renaming or
     * moving any of them, including this capitalized name, breaks the link to the native code.
     */
    public static synchronized native MediaParObject[] GetMediaSequenceForLocation(long containerObjRef, long cfiObjRef);

    public static synchronized native String getStringRepCFI(long cfiObjRef);

    public static synchronized native String getRelativeContentDocumentBase(long containerObjRef);

    public static synchronized native String getDocumentId(long containerObjRef);

    public static synchronized native String getCoverPath(long _containerRef);

    public static synchronized native String getTitle(long _containerRef);

    public static synchronized native String getCreator(long _containerRef);

    public static synchronized native String getPageSpread(long containerObjRef);

    public static synchronized native String getPageOrientation(long containerObjRef);

    public static synchronized native long getFirstSpineItemCfi(long containerObjRef);

    /**
     * Returns a Java object built on the native side; its fields are filled from native data
     * rather than by a Java constructor.
     */
    public static synchronized native PageSpreadViewPort getPageSpreadViewPort(long _containerRef, long dataSrcRef);

    public static synchronized native PageSpreadCfi getPageSpreadCFI(long _containerRef, long cfiRef);

    public static synchronized native String getPageLayout(long containerObjRef);

    public static synchronized native boolean isPageSearchable(long containerObjRef);

    public static synchronized native int multipleRenditionsAvailable(long containerObjRef);

    public static synchronized native String getRenditionName(long containerObjRef, int pkgIndex);

    public static synchronized native boolean hasStableSpine(long containerObjRef);

    public static synchronized native boolean hasMediaOverlay(long containerObjRef);

    public static synchronized native String getMediaOverlayClass(long containerObjRef);

    /**
     * Passes a role string into the container; whatever it changes happens inside the native code.
     */
    public static synchronized native void setUserRole(long containerObjRef,String userRole);

    /**
     * Takes no container handle, so it can be called before any book is opened.
     */
    public static synchronized native String[] getLanguages(String namespace, String language);

    public static synchronized native Object getFootNoteContent(String Id,String step_id);

    public static synchronized native Object getGlossaryContent(String Id,String step_id,String begin_id);
}
