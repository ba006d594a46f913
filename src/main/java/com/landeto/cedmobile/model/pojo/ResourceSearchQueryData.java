/*
 * Immutable set of parameters for one paged resource search: library id, content area, keyword,
 * page number, page size and thumbnail size. The constructor copies its arguments as given without
 * validation.
 */
package com.landeto.cedmobile.model.pojo;

public class ResourceSearchQueryData {

    private String bookLibraryId;
    private String bookContentArea;
    private String keyword;
    /**
     * No range check here, so zero or negative page numbers and sizes pass through unchanged.
     */
    private int pageNumber;
    private int pageSize;
    private String thumbnailSize;

    public ResourceSearchQueryData(String bookLibraryId, String bookContentArea, String searchKeyword, int pageNum, int resultPageSize, String thumbnailSize) {
        this.bookLibraryId = bookLibraryId;
        this.bookContentArea = bookContentArea;
        this.keyword = searchKeyword;
        this.pageNumber = pageNum;
        this.pageSize = resultPageSize;
        this.thumbnailSize = thumbnailSize;
    }

    public String getBookLibraryId() {
        return bookLibraryId;
    }

    public String getBookContentArea() {
        return bookContentArea;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getThumbnailSize() {
        return thumbnailSize;
    }
}
