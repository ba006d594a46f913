// Stand-in for the Kitaboo reader SDK's ICrossBookAppDAO (proprietary e-book renderer, not
// rebuilt): the book that the app hands to the reader.
package com.hurix.kitaboo.bookplayer.bookshelf.interfaces;

public interface ICrossBookAppDAO {
    enum USER_ROLE {
        STUDENT,
        TEACHER
    }

    String getProductID();

    void setProductID(String productID);

    String getDestinationRootPath();

    void setDestinationRootPath(String destinationRootPath);

    int getLastPageVisitied();

    void setLastPageVisited(int lastPage);

    USER_ROLE getUserRole();
}
