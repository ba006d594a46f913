package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * This is a reduced view of a Book that a student task carries, so the full book does not have to
 * travel with the task.
 */
public class StudentTaskBookSummaryVO extends VObase {
	// ===============================================================================================================
	/**
	 * Text used to denote which content area this object is associated to
	 */
	private String bookContentArea;
	/**
	 * A Workbook's edition type
	 */
	private String bookEditionType;
	/**
	 * URL name used to identify a single {@link Book} uniquely
	 */
	private String bookURL;
	/**
	 * URL for the thumbnail of the {@link Book}
	 */
	private String bookThumbnailURL;
	/**
	 * Title of the {@link Book} to be displayed to the user
	 */
	private String bookTitle;

	public StudentTaskBookSummaryVO() {

	}

	/**
	 * Only the ID, content area, edition type, thumbnail and title are copied. bookURL stays null
	 * until set separately. A null book throws NullPointerException.
	 */
	public StudentTaskBookSummaryVO(Book book) {
		this.id = book.getBookID();
		this.bookContentArea = book.getBookContentArea();
		this.bookEditionType = book.getBookEditionType();
		this.bookThumbnailURL = book.getBookThumbnailURL();
		this.bookTitle = book.getBookTitle();
	}

	public String getBookContentArea() {
		return bookContentArea;
	}

	public void setBookContentArea(String bookContentArea) {
		this.bookContentArea = bookContentArea;
	}

	public String getBookEditionType() {
		return bookEditionType;
	}

	public void setBookEditionType(String bookEditionType) {
		this.bookEditionType = bookEditionType;
	}

	/**
	 * The book ID is kept in the inherited id field, so setBookID and the Book constructor both
	 * write to it.
	 */
	public String getBookID() {
		return this.id;
	}

	public void setBookID(String bookID) {
		this.id = bookID;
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
}
