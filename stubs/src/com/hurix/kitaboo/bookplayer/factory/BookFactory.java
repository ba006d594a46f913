// Stand-in for the Kitaboo reader SDK's BookFactory (proprietary e-book renderer, not rebuilt):
// starts the given reader activity with the book.
package com.hurix.kitaboo.bookplayer.factory;

import android.content.Context;
import android.content.Intent;

import com.hurix.kitaboo.bookplayer.bookshelf.interfaces.ICrossBookAppDAO;

import java.io.Serializable;

public class BookFactory {
    public static final String EXTRA_BOOK = "BOOK";

    public static void LaunchBook(Context context, ICrossBookAppDAO book, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_BOOK, (Serializable) book);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
