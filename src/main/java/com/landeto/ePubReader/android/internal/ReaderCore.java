/*
 * Holds process-wide reader state on a lazily created singleton: the open Book, the application
 * context, the local server port and an app flavor string. Loading the class registers the Spongy
 * Castle provider at the head of the security provider list. getContainerRef reads from the book,
 * so setBook must be called first.
 */
package com.landeto.ePubReader.android.internal;

import android.content.Context;

import com.firebase.client.Firebase;
import com.landeto.ePubReader.android.models.Book;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ReaderCore {

    private final static String TAG = ReaderCore.class.getSimpleName();
    private static ReaderCore mInstance;
    private Book book;
    private Context applicationContext;
    private int serverPort;
    private String appFlavor;

    static {
        // Position 1 puts this provider ahead of the platform providers when an algorithm is
        // requested without naming a provider.
        Security.insertProviderAt(new BouncyCastleProvider(),1);
    }

    public static ReaderCore getInstance() {
        if (mInstance == null) {
            mInstance = new ReaderCore();
        }
        return mInstance;
    }

    private ReaderCore() {

    }

    public long getContainerRef() {
        return book.getContainerRef();
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
        if (book != null) {
            // A non-null book starts serving its data sources at once; passing null only clears
            // the reference.
            book.beginServingDataSources();
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context appContext) {
        this.applicationContext = appContext;
        // Hands the context to Firebase, then turns on disk persistence only if it is not already
        // on.
        Firebase.setAndroidContext(applicationContext);
        if (!Firebase.getDefaultConfig().isPersistenceEnabled()) {
            Firebase.getDefaultConfig().setPersistenceEnabled(true);
        }
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getAppFlavor() {
        return appFlavor;
    }

    public void setAppFlavor(String appFlavor) {
        this.appFlavor = appFlavor;
    }
}
