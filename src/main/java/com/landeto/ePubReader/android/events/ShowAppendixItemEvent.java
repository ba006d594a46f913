/*
 * Event carrying an untyped appendix item, an HTTP path and an item id.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.server.ReaderWebServer;

public class ShowAppendixItemEvent {

    private Object appendixItem;
    private String glossaryHttpPath;
    private String itemId;

    /**
     * The noteId argument is stored as itemId.
     */
    public ShowAppendixItemEvent(String httpPath, String noteId, Object appendixItem) {
        this.appendixItem = appendixItem;
        this.glossaryHttpPath = httpPath;
        this.itemId = noteId;
    }

    public Object getAppendixItem() {
        return appendixItem;
    }

    public String getGlossaryHttpPath(){
        return glossaryHttpPath;
    }

    /**
     * This is resolved on every call by the ReaderWebServer singleton and is not stored, so it
     * reflects that server's mapping at the moment of the call.
     */
    public String getFilePath(){
        return ReaderWebServer.getInstance().getFilePathFromHttpPath(glossaryHttpPath);
    }

    public String getItemId(){
        return itemId;
    }


    public void setAppendixItem(Object appendixItem) {
        this.appendixItem = appendixItem;
    }
}
