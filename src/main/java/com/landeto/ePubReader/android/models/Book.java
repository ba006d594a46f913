package com.landeto.ePubReader.android.models;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.server.ReaderWebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Book is a wrapper class that helps make series of chapters a book.
 * For example, if there is a data source containing introduction, first, second and roadleading
 * chapters, they would be aggregated and handled as a single book instance.
 */

public class Book {
    /**
     * How pages are laid out, from the package's layout and spread properties.
     */
    public enum LayoutType{
        FIXED_ORIENTED, //A fixed layout that only works in one orientation, but not the other and a double page spread
        FIXED_PORTRAIT, //A fixed layout that only works in one orientation, but not the other and NO double page spread
        FLEXIBLE,       //A traditional flexible layout fit for scrolling
        UNDETERMINED    //If no chapter is available yet
    }

    //region static variables
    private static final String TAG = Book.class.getSimpleName();
    private static final String REPLACEMENT = "__";
    /**
     * Every match of this pattern in a book id is replaced with REPLACEMENT before the id is used
     * as a Firebase key.
     */
    private static final String FIRE_BASE_EXCLUDES_REGEX = "/*[.#$[/]//]";
    //endregion

    //region member variables
    private List<DataSourceContainer> dataSources;
    private DataSourceContainer currentDataSrc;
    private LTIContext ltiContext;
    private FirebaseContext firebaseContext;
    private String bookIdentifier;
    private File searchDir;
    private long containerRef;
    private String defaultBookCoverPath;
    private File bookCoverFile;
    private String bookTitle;
    private String coverUrl;
    private String bookAuthor;


    //endregion

    //region constructors
    public Book(List<EPubDataSource> dataSources) {
        // List order decides the package index each chapter gets in initializeContainer.
        List<DataSourceContainer> containers = new ArrayList<>();

        for (EPubDataSource dataSource : dataSources) {
            DataSourceContainer dataSrc = new DataSourceContainer(dataSource);
            containers.add(dataSrc);
        }

        this.dataSources = containers;
        this.initializeContainer();
    }

    public Book(File fullEpubIn) {
        initializeSingleEPubContainer(fullEpubIn);
    }
    //endregion

    //region getters setters
    public List<DataSourceContainer> getDataSources() {
        return dataSources;
    }

    public long getContainerRef() {
        return containerRef;
    }

    private void initializeSingleEPubContainer(File fullEpubFile) {
        // The native container is opened first; title, author, id and cover are all read from it.
        this.containerRef = NativeGlue.createSingleEPubContainer(fullEpubFile.getAbsolutePath());
        this.bookTitle = NativeGlue.getTitle(containerRef);
        this.bookAuthor = NativeGlue.getCreator(containerRef);
        // The id is sanitized here for Firebase paths.
        this.bookIdentifier = sanitizeFireBaseBookId(NativeGlue.getBookIdentifier(containerRef));
        this.defaultBookCoverPath = NativeGlue.getCoverPath(containerRef);

        ExpandedFileDataSource epubDataSource = new ExpandedFileDataSource(bookTitle, fullEpubFile);

        List<DataSourceContainer> containers = new ArrayList<>();

        DataSourceContainer dataSrc = new DataSourceContainer(epubDataSource);
        // A single-file book holds exactly one package, at index 0.
        dataSrc.setPackageIndex(0);
        containers.add(dataSrc);

        this.dataSources = containers;
    }

    private void initializeContainer() {
        List<String> mSources = new ArrayList<>();

        for(DataSourceContainer container : dataSources){
            mSources.add(container.getDataSrcTitle());
        }

        //Create the native container from the chapter titles
        this.containerRef = NativeGlue.createContainer(mSources.toArray(new String[mSources.size()]));

        //Bind every chapter to the index it was added to in the call above
        for (int i = 0; i < dataSources.size(); i++) {
            DataSourceContainer dataSrc = dataSources.get(i);
            // This index must match the position passed to createContainer, because native calls
            // look chapters up by it.
            dataSrc.setPackageIndex(i);

            //Load any already expanded chapters into memory
            if (dataSrc.getTransactionState() == TransactionState.COMPLETE &&
                    !NativeGlue.installPackage(this.containerRef, dataSrc.getExpandedFileAbsPath(), dataSrc.getPackageIndex())) {
                //the load failed, so the chapter gets purged
                dataSrc.cleanup();
                Log.e(TAG, "The chapter " + dataSrc.getDataSrcTitle() + " seems to be corrupt hence purged.");
            }
        }
    }

    public void resetFireBaseContext() {
        // Reads the spine from ReaderCore's container, not this.containerRef, so this book must
        // already be the current one. A stable spine selects the Stable context.
        if (NativeGlue.hasStableSpine(ReaderCore.getInstance().getContainerRef())) {
            this.firebaseContext = new FirebaseContextV2Stable(ltiContext, this.getBookIdentifier());
        } else {
            this.firebaseContext = new FirebaseContextV2(ltiContext, this.getBookIdentifier());
        }
    }

    public void beginServingDataSources() {
        //Load existing chapters into the java web server to serve our data sources to webviews
        for (DataSourceContainer dataSrc : dataSources) {

            //Only load the files that have already been expanded into local directory
            if (dataSrc.getTransactionState() == TransactionState.COMPLETE) {
                String appSec = dataSrc.getExpandedFileAbsPath();
                // The host directory is keyed by the path's hashCode, so the same path always maps
                // to the same key.
                ReaderWebServer.getInstance().addHostDirectory(appSec.hashCode(), appSec);
            }
        }

        resetFireBaseContext();
    }

    public String getDefaultBookCoverPath() {
        return defaultBookCoverPath;
    }

    public File getBookCoverFile() {
        return bookCoverFile;
    }

    public void setBookCoverFile(File bookCoverFile) {
        this.bookCoverFile = bookCoverFile;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }



    /**
     * Gets the current layout type for the book.
     */
    public LayoutType getLayoutType(){
        // Every branch below overwrites this starting value.
        LayoutType layoutType = LayoutType.FIXED_PORTRAIT;

        long containerRef = ReaderCore.getInstance().getContainerRef();

        // Checks the book held by ReaderCore, not necessarily this instance.
        if(!ReaderCore.getInstance().getBook().isAnyChapterAvailable()){
            layoutType = LayoutType.UNDETERMINED;
        }
        else if(TextUtils.equals(NativeGlue.getPageLayout(containerRef), "pre-paginated")){
            // Pre-paginated with no spread is single page, portrait only. Any other spread value
            // allows a double page spread.
            if(TextUtils.equals(NativeGlue.getPageSpread(containerRef), "none")){
                layoutType = LayoutType.FIXED_PORTRAIT;
            }
            else {
                layoutType = LayoutType.FIXED_ORIENTED;
            }
        }
        else {
            layoutType = LayoutType.FLEXIBLE;
        }

        return layoutType;
    }

    public boolean isBookLayoutTypeFixed() {
        boolean isEpubLayoutTypeFixed = false;
        Book currentBook = ReaderCore.getInstance().getBook();
        // Only the current book's presence is checked; the layout itself comes from ReaderCore as
        // well.
        if (currentBook == null) {
            Log.e(TAG, "isBookLayoutTypeFixed() ----> For some reason we ended in a state of current book being null!");
        } else {
            if (getLayoutType() == LayoutType.FIXED_PORTRAIT || getLayoutType() == LayoutType.FIXED_ORIENTED) {
                isEpubLayoutTypeFixed = true;
            }
        }

        return isEpubLayoutTypeFixed;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public DataSourceContainer filterByChapterTitle(String title) {
        for (DataSourceContainer ds : getDataSources()) {
            if (TextUtils.equals(ds.getDataSrcTitle(), title)) {
                return ds;
            }
        }

        return null;
    }

    public DataSourceContainer getDataSrc(int index) {
        // Example: with 3 sources, indexes 0 to 2 are valid; 3 or -1 logs an error and returns
        // null.
        boolean isInvalid = index < 0 | index >= dataSources.size();
        if (isInvalid) {
            Log.e(TAG, "getDataSrc index out of range: " + index);
            return null;
        }

        return dataSources.get(index);
    }

    public DataSourceContainer getCurrentDataSource() {
        // When nothing is cached, the current data source is worked out from the navigation CFI.
        // This happens only if a current href exists, and can still give null for an out-of-range
        // package.
        if (currentDataSrc == null && !TextUtils.isEmpty(EpubNavigationHelper.getInstance().getCurrentRelativeHref())) {
            this.setCurrentDataSrc(NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), EpubNavigationHelper.getInstance().getCurrentCfiRef()));
        }

        return currentDataSrc;
    }

    public void setCurrentDataSrc(DataSourceContainer currentDataSource) {
        this.currentDataSrc = currentDataSource;
    }

    public void setCurrentDataSrc(int index) {
        this.currentDataSrc = this.getDataSrc(index);
    }

    public LTIContext getLtiContext() {
        return ltiContext;
    }

    public void setLtiContext(LTIContext ltiContext) {
        this.ltiContext = ltiContext;
    }

    public String getBookIdentifierV1() {
        // The V1 id comes from the native UUID and is never cached.
        return NativeGlue.createBookUUID(ReaderCore.getInstance().getContainerRef());
    }

    public String getBookIdentifierV2() {
        //if the firebase string is blank regenerate it
        if (TextUtils.isEmpty(bookIdentifier)) {
            // A regenerated id is not passed through sanitizeFireBaseBookId, unlike the one set at
            // construction.
            bookIdentifier = NativeGlue.getBookIdentifier(ReaderCore.getInstance().getContainerRef());
        }
        return bookIdentifier;
    }

    public String getBookIdentifier() {
        return this.getBookIdentifierV2();
    }

    public void setBookIdentifier(String bookIdentifier) {
        this.bookIdentifier = bookIdentifier;
    }

    public FirebaseContext getFirebaseContext() {
        return firebaseContext;
    }

    public void setFirebaseContext(FirebaseContext firebaseContext) {
        this.firebaseContext = firebaseContext;
    }

    /**
     * Indicates if any data sources have been completely downloaded
     */
    public boolean isAnyChapterAvailable(){
        if(this.getDataSources() != null && !this.getDataSources().isEmpty()){
            for(DataSourceContainer dataSource : this.getDataSources()){
                if(dataSource.getTransactionState() == TransactionState.COMPLETE){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param packageIndex Determines if the data source at that index is available
     */
    public boolean isDataSourceAtIndexAvailable(int packageIndex){
        if(this.getDataSources() != null && !this.getDataSources().isEmpty()){
            for(DataSourceContainer dataSource : this.getDataSources()){
                if(dataSource.getPackageIndex() == packageIndex && dataSource.getTransactionState() == TransactionState.COMPLETE){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Simply returns the first data source container that has finished downloading. Could be the one with index zero, or a more recent one
     */
    public DataSourceContainer getFirstAvailableDataSourceContainer(){
        if(this.getDataSources() == null){
            return null;
        }

        if(this.getDataSources().isEmpty()){
            return null;
        }

        for(DataSourceContainer dataSourceContainer : this.getDataSources()){
            if(dataSourceContainer.getTransactionState() == TransactionState.COMPLETE){
                return dataSourceContainer;
            }
        }

        return null;
    }

    public boolean isBookDownloaded() {
        // A null or empty source list counts as not downloaded.
        if(this.getDataSources() != null && !this.getDataSources().isEmpty()){
            for (DataSourceContainer dataSrc : this.getDataSources()) {
                if (dataSrc.getTransactionState() != TransactionState.COMPLETE) {
                    return false;
                }
            }

        }
        else return false;

        return true;
    }

    public void downloadAllChunks(){
        //Loop through each one and start download if it hasn't started
        for(int i = 0; i < this.dataSources.size(); i++){
            DataSourceContainer thisDataSrc = this.dataSources.get(i);
            if(thisDataSrc.getTransactionState() == TransactionState.NOT_STARTED){
                // Only NOT_STARTED sources are fetched, so calling this again does not restart
                // downloads in progress or already complete.
                thisDataSrc.fetch();
            }
        }
    }

    public void cancelAllDownloads(){
        for (DataSourceContainer zipDS : this.dataSources) {
            if(zipDS.getTransactionState() == TransactionState.PROCESSING){
                zipDS.cancelDownload();
            }
        }
    }

    public boolean isDownloading(){
        for(DataSourceContainer zipDS : this.dataSources){
            if(zipDS.getTransactionState() == TransactionState.PROCESSING){
                return true;
            }
        }

        return false;
    }

    public File getSearchDir() {
        return searchDir;
    }

    public void setSearchDir(File searchDir) {
        this.searchDir = searchDir;
    }

    public ArrayList<String> getOrderedChapterList(){
        // The keys are list positions, so the result is simply the titles in list order.
        TreeMap<Integer,String> orderedDataSrcMap = new TreeMap<>();
        ArrayList<String> orderedTitles = new ArrayList<>();

        //Add everything into map - Tree map automatically sorts for us
        for(int i = 0; i < dataSources.size(); i++){
            orderedDataSrcMap.put(i,dataSources.get(i).getDataSrcTitle());
        }

        //Add ordered chapter names into the order list
        for(Integer key : orderedDataSrcMap.keySet()){
            orderedTitles.add(orderedDataSrcMap.get(key));
        }

        return orderedTitles;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    //endregion

    //region public apis
    //this method will replace the / with __ because the firebase api doesnt allow / in the path and based on /
    //the server will treat the value of the key as nested objects
    public static String sanitizeFireBaseBookId(String oldBookId) {
        String newBookId = null;
        // A null or empty id returns null.
        if (!TextUtils.isEmpty(oldBookId)) {
            newBookId = oldBookId.replaceAll(FIRE_BASE_EXCLUDES_REGEX, REPLACEMENT);
        }
        return newBookId;
    }

    public static boolean isPkgIndexValid(int pkgIndex){
        //check to see if index is out of range
        List<DataSourceContainer> components = ReaderCore.getInstance().getBook().getDataSources();
        // Valid range is 0 to size - 1 of the current book's sources; a null list gives false.
        return components != null && (pkgIndex >= 0 && pkgIndex <= components.size() - 1);
    }
    //endregion

}
