package com.landeto.mobileiatlasvos.service.iatlas;

import java.io.Serializable;

/**
 * Contract for book records. Because it extends Serializable, every non-transient field of an
 * implementation must itself be serializable, or writing the object fails with
 * NotSerializableException.
 */
public interface Book extends Serializable {

    /**
     * Gets the content area for this VO instance.
     * 
     * @return the content area for this VO instance.
     */
    public String getBookContentArea();

    /**
     * Returns the edition type for this VO instance.
     * 
     * @return the edition type for this VO instance.
     */
    public String getBookEditionType();

    /**
     * @return String the ID 
     */
    public String getBookID();

    /**
     * Getter for bookLibraryID
     * 
     * @return the {@code String} value of bookLibraryID
     */
    public String getBookLibraryID();

    /**
     * Getter for bookLibraryURL
     * 
     * @return the {@code String} value of the bookLibraryURL
     */
    public String getBookLibraryURL();

    /**
     * Gets the school grade for this VO instance.
     * 
     * @return the school grade for this VO instance.
     */
    public String getBookSchoolGrade();

    /**
     * @return Integer the sequence 
     */
    public Integer getBookSequence();

    /**
     * @return String the thumbnailURL 
     */
    public String getBookThumbnailURL();

    /**
     * @return String the title 
     */
    public String getBookTitle();

    /**
     * @return String the URL 
     */
    public String getBookURL();

    /**
     * Returns the primary ebook for this VO instance.
     * 
     * @return the primary ebook for this VO instance.
     */
    public Asset getPrimaryEbook();

    /**
     * @param pContentArea sets {@code bookContentArea}
     */
    public void setBookContentArea(String pContentArea);

    /**
     * @param pEditionType sets {@code bookEditionType}
     */
    public void setBookEditionType(String pEditionType);

    /**
     * Setter for bookLibraryID
     * 
     * @param pLibraryID {@code String} value to set to bookLibraryID
     */
    public void setBookLibraryID(String pLibraryID);

    /**
     * Setter for bookLibraryURL
     * 
     * @param pLibraryURL {@code String} value to set to bookLibraryURL
     */
    public void setBookLibraryURL(String pLibraryURL);

    /**
     * @param pID sets {@code bookID}
     */
    public void setBookID(String pID);

    /**
     * @param pSchoolGrade sets {@code bookSchoolGrade}
     */
    public void setBookSchoolGrade(String pSchoolGrade);

    /**
     * @param pSequence sets {@code bookSequence}
     */
    public void setBookSequence(Integer pSequence);

    /**
     * @param pThumbnailURL sets {@code bookThumbnailURL}
     */
    public void setBookThumbnailURL(String pThumbnailURL);

    /**
     * @param pTitle sets {@code bookTitle}
     */
    public void setBookTitle(String pTitle);

    /**
     * @param pURL sets {@code bookURL}
     */
    public void setBookURL(String pURL);
    

    /**
     * Declaring toString here adds no obligation, since every class inherits one from Object.
     */
    public String toString();
}
