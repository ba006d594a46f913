/*
 * Mutable model that pairs an audio file path and a start and end offset with a text element ID.
 * The no-argument constructor leaves both strings null and both offsets zero until the setters
 * run.
 */
package com.landeto.ePubReader.android.audioSync.models;

/**
 * A media par model.
 */
public class MediaParObject {

    private String audioFilePath;
    private int audioStartOffset;
    private int audioEndOffset;
    private String textElementID;

    public MediaParObject() { }

    /**
     * Arguments are taken in field order: path, start offset, end offset, element ID. Nothing
     * checks that the start offset is below the end offset.
     */
    public MediaParObject(String audioFilePath, int audioStartOffset, int audioEndOffset, String textElementID) {
        this.audioFilePath = audioFilePath;
        this.audioStartOffset = audioStartOffset;
        this.audioEndOffset = audioEndOffset;
        this.textElementID = textElementID;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public int getAudioStartOffset() {
        return audioStartOffset;
    }

    public void setAudioStartOffset(int audioStartOffset) {
        this.audioStartOffset = audioStartOffset;
    }

    public int getAudioEndOffset() {
        return audioEndOffset;
    }

    public void setAudioEndOffset(int audioEndOffset) {
        this.audioEndOffset = audioEndOffset;
    }

    public String getTextElementID() {
        return textElementID;
    }

    public void setTextElementID(String textElementID) {
        this.textElementID = textElementID;
    }
}
