/*
 * Event tied to a JavaScript window id and carrying a note string, which can be replaced through
 * setNoteToSave, unlike the window id.
 */
package com.landeto.ePubReader.android.events;

public class SaveAndGotoNoteEvent extends JavascriptWindowEvent {

    private String noteToSave;

    public SaveAndGotoNoteEvent(String windowId, String noteToSave) {
        super(windowId);
        this.noteToSave = noteToSave;
    }

    public String getNoteToSave() {
        return noteToSave;
    }

    public void setNoteToSave(String noteToSave) {
        this.noteToSave = noteToSave;
    }

}
