package com.hurix.kitaboo.bookplayer.bookshelf.interfaces;

/**
 * Stand-in for the partner e-book reader SDK's book interface (proprietary, not served): only the
 * members the app's BookVO implements.
 */
public interface ICrossBookAppDAO {

    enum USER_ROLE { STUDENT, TEACHER }

    String getProductID();

    void setProductID(String productID);

    String getDestinationRootPath();

    void setDestinationRootPath(String destinationRootPath);

    int getLastPageVisitied();

    void setLastPageVisited(int lastPageVisited);

    USER_ROLE getUserRole();
}
