/*
 * Holds one book's metadata for both the service layer and a book-player shelf interface,
 * combining the inherited id and sequence fields with book-specific fields. Two identifiers
 * coexist: getBookID reads the inherited id, while getProductID reads the private bookId used by
 * the ICrossBookAppDAO methods. getPrimaryEbook scans the asset list for the mobile ebook that
 * matches the edition type. The copy constructor builds a shallow duplicate that shares its lists
 * with the source.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import com.hurix.kitaboo.bookplayer.bookshelf.interfaces.ICrossBookAppDAO;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class BookVO extends VObase implements Book, ICrossBookAppDAO, Serializable {
	
	/**
	 * Product ID for the ICrossBookAppDAO side, distinct from the inherited id that getBookID
	 * returns.
	 */
	private String			bookId;
	/**
	 * Primitive mirror of sequence, set only by the copy constructor; getBookSequence reads
	 * sequence, not this field.
	 */
	private int			bookSequence;
    private String              bookContentArea;
    private List<CourseVO>      bookCourses;
    private String              bookEditionType;
    private String              bookLibraryID;
    private String              bookLibraryURL;
    private String              bookSchoolGrade;
    private List<AssetVO>       bookAssets;
    private String              bookThumbnailURL;
    private String              bookTitle;
    private String              bookURL;
    private String			destinationRootPath;
    /**
     * Last page visited, read and written through getLastPageVisitied and setLastPageVisited;
     * defaults to 0.
     */
    private int				bookLastAccessedPage;
    /**
     * Has no setter in this class; only the copy constructor assigns it, so otherwise it stays
     * false.
     */
    private boolean               hasMultipleAssets;
    /**
     * Null until setUserRole is called, in which case getUserRole reports STUDENT.
     */
    private USER_ROLE            userRole;      
	
	
	public BookVO() {
	}


	/**
	 * Shallow copy: the courses and assets lists are shared with the source, so changing either
	 * list changes both objects. id and bookId are taken from the source's getBookID and
	 * getProductID. userRole is not
	 * copied, so getUserRole on the copy reports STUDENT.
	 */
	public BookVO (BookVO ibookVO) {
		this.id = ibookVO.getBookID();
		this.bookId = ibookVO.getProductID();
		this.sequence = ibookVO.getBookSequence();
		// The null check guards the unboxing: a book with no sequence would otherwise throw
		// NullPointerException, and bookSequence stays 0 instead.
		if (this.sequence != null)
			this.bookSequence = this.sequence;
		this.bookContentArea = ibookVO.getBookContentArea();
		this.bookCourses = ibookVO.getBookCourses();
		this.bookEditionType = ibookVO.getBookEditionType();
		this.bookLibraryID = ibookVO.getBookLibraryID();
		// Reads the source's field directly; it holds the same value getBookLibraryURL returns.
		this.bookLibraryURL = ibookVO.bookLibraryURL;
		this.bookSchoolGrade = ibookVO.getBookSchoolGrade();
		this.bookAssets = ibookVO.getBookAssets();
		this.bookThumbnailURL = ibookVO.getBookThumbnailURL();
		this.bookTitle = ibookVO.getBookTitle();
		this.bookURL = ibookVO.getBookURL();
		this.destinationRootPath = ibookVO.getDestinationRootPath();
		this.bookLastAccessedPage = ibookVO.getLastPageVisitied();
		this.hasMultipleAssets = ibookVO.bookHasMultipleAssets();
	}

    public String getBookContentArea() {
        return bookContentArea;
    }

	public void setBookContentArea(String bookContentArea) {
		this.bookContentArea = bookContentArea;
	}

    public List<CourseVO> getBookCourses() {
        return bookCourses;
    }

	public void setBookCourses(List<CourseVO> bookCourses) {
		this.bookCourses = bookCourses;
	}

    public String getBookEditionType() {
        return bookEditionType;
    }

	public void setBookEditionType(String bookEditionType) {
		this.bookEditionType = bookEditionType;
	}

    public String getBookID() {
        return id;
    }

	public void setBookID(String bookId) {
		this.id = bookId;
	}

    public String getBookLibraryID() {
        return bookLibraryID;
    }

	public void setBookLibraryID(String bookLibraryID) {
		this.bookLibraryID = bookLibraryID;
	}

   public String getBookLibraryURL() {
        return bookLibraryURL;
    }

	public void setBookLibraryURL(String bookLibraryURL) {
		this.bookLibraryURL = bookLibraryURL;
	}

    public String getBookSchoolGrade() {
        return bookSchoolGrade;
    }

	public void setBookSchoolGrade(String bookSchoolGrade) {
		this.bookSchoolGrade = bookSchoolGrade;
	}

    public Integer getBookSequence() {
	return sequence;
    }

	public void setBookSequence(Integer bookSequence) {
		this.sequence = bookSequence;
	}

    public List<AssetVO> getBookAssets() {
        return bookAssets;
    }

	public void setBookAssets(List<AssetVO> bookAssets) {
		this.bookAssets = bookAssets;
	}

    public String getBookThumbnailURL() {
        return bookThumbnailURL;
    }

	public void setBookThumbnailURL(String bookThumbnailURL) {
		this.bookThumbnailURL = bookThumbnailURL;
	}

    public String getBookTitle() {
        return bookTitle;
    }

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

    public String getBookURL() {
        return bookURL;
    }

	public void setBookURL(String bookURL) {
		this.bookURL = bookURL;
	}

    /**
     * Returns the first "MOB_BOOK" asset whose target audience starts with
     * this book's edition type, or {@code null} if there is none.
     */
    @Override
    public Asset getPrimaryEbook() {
        // A null asset list returns null instead of throwing. Assets are checked in list order and
        // the first match wins: with edition type "TEACHER", a "MOB_BOOK" asset whose audience
        // begins with "TEACHER" is returned. startsWith throws NullPointerException on a null
        // argument, so the edition type must be set before this runs against any MOB_BOOK asset.
        if (getBookAssets() != null) {
            for (Asset asset : getBookAssets())
                if (asset.getAssetType().equals("MOB_BOOK") && asset.getAssetTargetAudience().startsWith(getBookEditionType()))
                    return asset;
        }
        return null;
    }
    
    @Override
    public String getProductID() {
	return this.bookId;
    }


    @Override
    public void setProductID(String bookId) {
	this.bookId = bookId;
    }


    @Override
    public String getDestinationRootPath() {
	return destinationRootPath;
    }
    

    @Override
    public void setDestinationRootPath(String destinationRootPath) {
	this.destinationRootPath = destinationRootPath;
    }
    

/**
 * The name comes from an overridden supertype method, so renaming it here alone would break the
 * override.
 */
@Override
public int getLastPageVisitied() {
	return bookLastAccessedPage;
}

@Override
public void setLastPageVisited(int bookLastAccessedPage) {
	this.bookLastAccessedPage = bookLastAccessedPage;
}
/**
 * Passing null brings back the STUDENT default that getUserRole reports.
 */
public void setUserRole(USER_ROLE userRole) {
     this.userRole = userRole;
    
}
@Override
public USER_ROLE getUserRole() {
     // defaults to STUDENT when no role has been set
     if(userRole == null ) {
         return USER_ROLE.STUDENT;
     }
    return userRole; 
}
/**
 * Reports the flag set by the copy constructor; a book built with the no-argument constructor
 * always reports false.
 */
public boolean bookHasMultipleAssets() {
    return hasMultipleAssets;
}

/**
 * Gives the display representation of {@code BookVO} object.
 * Returns only few field values BookVO object
 */
@Override
public String toString() {
	// Leaves out bookId, destinationRootPath, the last page, the multiple-assets flag and
	// userRole; courses and assets print through their elements' own toString.
	return "BookVO [bookContentArea=" + bookContentArea + ", bookCourses="
			+ bookCourses + ", bookEditionType=" + bookEditionType
			+ ", bookLibraryID=" + bookLibraryID + ", bookLibraryURL="
			+ bookLibraryURL + ", bookSchoolGrade=" + bookSchoolGrade + ", bookAssets="
			+ bookAssets + ", bookThumbnailURL=" + bookThumbnailURL
			+ ", bookTitle=" + bookTitle + ", bookURL=" + bookURL + ", id="
			+ id + ", sequence=" + sequence + "]";
}

}
