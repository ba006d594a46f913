package com.landeto.downloaderlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

public class FileAction implements Parcelable {

    private static final String TAG = FileAction.class.getSimpleName();

    /**
     * Type of action we wish to perform as part of the FileAction object
     * this will be used on the consumer of the event as a cleaner way to know
     * what type of action is represented
     */
    public enum FileActionType {
        /**
         * Process a download action
         */
        DOWNLOAD,

        /**
         * Process a unzip action
         */
        UNZIP,

        /**
         * Process a cleanup action
         */
        CLEANUP
    }

    /**
     * CREATOR instance, rebuilds a FileAction from a Parcel
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public FileAction createFromParcel(Parcel source) {
            return new FileAction(source);
        }

        @Override
        public FileAction[] newArray(int size) {
            return new FileAction[size];
        }
    };

    /**
     * Identifier associated to the action we wish to perform
     */
    private String mIdentifier;

    /**
     * Source file
     */
    private String mSourceFile;

    /**
     * Destination file
     */
    private String mDestinationFile;

    /**
     * Type of action to process
     */
    private FileActionType mActionType;

    /**
     * Optional custom request headers
     */
    private HashMap<String, String> mRequestHeaders;

    /**
     * Constructor for FileAction instance
     * @param identifier Action identifier
     * @param sourceFileName Source file/url
     * @param destinationFileName Destination path
     * @param actionType Type of FileAction we wish to process {@link FileActionType}
     * @param requestHeaders Optional custom request headers
     */
    public FileAction(String identifier, String sourceFileName, String destinationFileName, FileActionType actionType, HashMap<String, String> requestHeaders) {
        mIdentifier = identifier;
        mSourceFile = sourceFileName;
        mDestinationFile = destinationFileName;
        mActionType = actionType;
        mRequestHeaders = requestHeaders;
    }

    @Override
    public boolean equals(Object obj) {

        boolean isEqual = false;

        // Two actions are equal when identifier and action type match; source, destination and
        // headers are ignored. A null mIdentifier or mActionType here throws.
        if(obj != null && obj instanceof FileAction &&
                mIdentifier.equals(((FileAction) obj).getIdentifier()) &&
                mActionType.equals(((FileAction) obj).getFileActionType())) {
            isEqual = true;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes identifier and destination, so a null destination throws here.
        return mIdentifier.hashCode() + mDestinationFile.hashCode();
    }

    /**
     * Constructor
     * @param in Parcel to read the action from
     */
    public FileAction(Parcel in) {
        mIdentifier = in.readString();
        mSourceFile = in.readString();
        mDestinationFile = in.readString();
        // The action type travels as its enum name so it can be rebuilt with valueOf.
        String actionType = in.readString();

        // A missing or empty type falls back to DOWNLOAD; an unknown non-empty name makes valueOf
        // throw IllegalArgumentException.
        if(!TextUtils.isEmpty(actionType)) {
            mActionType = FileActionType.valueOf(actionType);
        } else {
            mActionType = FileActionType.DOWNLOAD;
        }

        // Headers come back through Java serialization and may be null.
        mRequestHeaders = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order must match the read order in FileAction(Parcel); reordering either side
        // shifts every field.
        dest.writeString(mIdentifier);
        dest.writeString(mSourceFile);
        dest.writeString(mDestinationFile);
        // name() throws if mActionType is null, so a FileAction built with a null type cannot be
        // parcelled.
        dest.writeString(mActionType.name());
        dest.writeSerializable(mRequestHeaders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get FileAction object identifier
     * @return action identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Get FileAction source file name
     * @return source file/url
     */
    public String getSrcFileName() {
        return mSourceFile;
    }

    /**
     * Get FileAction destination file name
     * @return destination path
     */
    public String getDestFileName() {
        return mDestinationFile;
    }

    /**
     * Get FileAction event type
     * @return FileActionType
     */
    public FileActionType getFileActionType() {
        return mActionType;
    }

    /**
     * Get FileAction request headers
     * @return custom request headers, may be null
     */
    public HashMap<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }


}
