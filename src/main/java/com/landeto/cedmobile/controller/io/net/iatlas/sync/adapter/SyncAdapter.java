/*
 * Runs the bookbag sync that Android starts for this app's content authority. Each sync fetches
 * the user's bookbag from the server through an asynchronous Retrofit callback and matches it
 * against the local book database. If the check flags assets, the asset list is broadcast for the
 * app to act on and nothing is saved; otherwise the local books are replaced on a background
 * thread. A failure is written to an errors file, which a later successful parse deletes, and an
 * unauthorized cause starts a re-authentication attempt. Observers of the bookbag content URI are
 * notified once an outcome has been handled.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.landeto.cedmobile.controller.io.BookbagJsonDeserializer;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.AssetMediaHashChecker;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.iatlasretro.service.BookService;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String LOG_TAG = "SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public SyncAdapter(Context context, boolean autoInitialize,
                       boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Every sync request starts the same full bookbag load. The request is asynchronous, so this
     * method returns before the server answers.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(LOG_TAG, "onPerformSync() " + authority);
        loadBookbag();
    }

    private void loadBookbag() {

        iAtlasRestAdapter restAdapter = iAtlasRestAdapter.getInstance();
        BookService service = restAdapter.create(BookService.class);
        // Asks for the bookbag with large thumbnails. The reply is handled in the callback below,
        // not on this thread.
        service.getBookbag(ServiceConstants.ThumbnailSize.large.name(), "true",
                new String[0], new Callback<Response>() {
            @Override
            public void success(Response aResponse, Response response) {
                if (response == null) {
                    return;
                }

                try {
                    TypedInput responseBody = response.getBody();
                    if (responseBody != null) {
                        InputStream in = responseBody.in();
                        String jsonBody = IOUtils.toString(in);
                        IOUtils.closeQuietly(in);

                        List<BookVO> newIatlasBooks = BookbagJsonDeserializer.deserialize(jsonBody);
                        Vector<CEPBookVO> dbBooks = BookDAO.fetchAllBooks(getContext());
                        // AssetMediaHashChecker compares the downloaded books with those in the
                        // database and returns the assets it flags. A non-empty result sends the
                        // sync to the update broadcast instead of saving.
                        Vector<CEPAssetVO> assetsToUpdate = new AssetMediaHashChecker(newIatlasBooks, dbBooks).check();

                        if (assetsToUpdate.size() > 0) {
                            // The flagged assets go as an extra on a BOOK_UPDATE_ACTION broadcast,
                            // which receivers registered with SyncUtils.getBookUpdateIntentFilter
                            // pick up. The new book list is not saved on this path.
                            Intent intent = new Intent(SyncUtils.BOOK_UPDATE_ACTION);
                            intent.putExtra(SyncUtils.ASSETS_TO_UPDATE_KEY, assetsToUpdate);
                            getContext().sendBroadcast(intent);
                            doOnDone();
                        } else {
                            // Saving runs on its own thread, so doOnDone runs there only after
                            // every delete and upsert has finished. clearErrors below runs
                            // straight away without waiting for it.
                            saveBooks(newIatlasBooks, new Runnable() {
                                @Override
                                public void run() {

                                    doOnDone();
                                }
                            });
                        }

                        // Any earlier failure record is removed once a body has been parsed and
                        // acted on.
                        clearErrors();
                    }
                } catch (Exception e) {
                    DevUtil.logE(e);
                    // Parse and database errors are sent into the failure path, wrapped as an
                    // unexpected RetrofitError. They are then written to the errors file too, and
                    // they also end with a change notification.
                    failure(RetrofitError.unexpectedError("", e));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                try {
                    // The error is recorded first. If writing the file throws IOException, control
                    // jumps to the IOException handler, so the re-authentication step below is
                    // skipped.
                    writeErrors(retrofitError);
                    Log.e(LOG_TAG, "[failure] retrofit error. " + retrofitError.getLocalizedMessage());

                    Object cause = retrofitError.getCause();
                    // For an unauthorized cause, AuthUtil.attemptReauth runs on a separate thread,
                    // and this thread waits for it with join. Any NoRegisteredUserException that
                    // thread hits is passed back through the store and rethrown here, so it
                    // reaches the logging catch below.
                    if (cause instanceof UnauthorizedException) {
                        final NoRegisteredUserExceptionStore store =
                                new NoRegisteredUserExceptionStore();
                        Runnable reauth = new Runnable () {
                            @Override
                            public void run() {
                                try {
                                    Log.e(LOG_TAG, "[reauth] running reauth because of UnauthorizedException");
                                    AuthUtil.attemptReauth();
                                } catch (NoRegisteredUserException e) {
                                    DevUtil.logE(e);
                                    store.stash(e);
                                }
                            }
                        };
                        Thread th = new Thread(reauth);
                        th.start();
                        th.join();
                        if (store.caughtException != null) {
                            throw store.caughtException;
                        }
                    }
                } catch (IOException e) {
                    DevUtil.logE(e);
                    Log.wtf(LOG_TAG, "An error was encountered.");
                    retrofitError.printStackTrace();
                    Log.wtf(LOG_TAG, "Additionally, an error was encountered trying to write: " + FILE_BOOKBAG_CACHE_ERRORS);
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    DevUtil.logE(e);
                    e.printStackTrace();
                } catch (NoRegisteredUserException e) {
                    DevUtil.logE(e);
                    e.printStackTrace();
                }
                // Runs after each of the caught outcomes, so observers are notified even when
                // re-authentication failed.
                doOnDone();
            }

            private void doOnDone() {
                // Calling notifyChange with a null observer and syncToNetwork set to false tells
                // content observers of CONTENT_URI to reload, without asking the sync framework to
                // start another sync.
                getContext().getContentResolver().notifyChange(SyncUtils.Book.CONTENT_URI, null, false);
            }
        });
    }

    public static final String FILE_BOOKBAG_CACHE = "bookbag.json" + ".cache";
    public static final String FILE_BOOKBAG_CACHE_ERRORS = "bookbag.json" + ".errors";
    protected void writeErrors(Exception e) throws IOException {
        FileUtil.writeErrors(e, getContext(), FILE_BOOKBAG_CACHE_ERRORS);
    }
    /**
     * Deletes the errors file from the app's files directory if it is there.
     */
    protected void clearErrors() {
        File out = new File(getContext().getFilesDir(), FILE_BOOKBAG_CACHE_ERRORS);
        if(out.exists()) {
            out.delete();
        }
    }

    /**
     * Lets the re-authentication thread hand a caught exception back to the waiting thread. A
     * holder object is needed because the anonymous Runnable can only capture effectively final
     * locals. The join in failure makes the write visible before caughtException is read.
     */
    private static class NoRegisteredUserExceptionStore {
        private NoRegisteredUserException caughtException;

        void stash(NoRegisteredUserException caughtException) {
            this.caughtException = caughtException;
        }
    }

    /**
     * Replaces the stored bookbag with the given list on a new thread. First it deletes each saved
     * book whose iAtlas book is not in the list (compared with equals), then it adds or updates
     * every book in the list, and finally it runs onComplete on that same thread. Example: with A
     * and B saved and a server list of B and C, it deletes A, then writes B and C.
     */
    private void saveBooks(final List<BookVO> books, final Runnable onComplete) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The books are read again here instead of reusing the list loaded in success, so
                // the cleanup sees the database as it is when this thread starts.
                Vector<CEPBookVO> allSavedBooks = BookDAO.fetchAllBooks(getContext());

                // cleanup
                for (CEPBookVO savedBook : allSavedBooks) {
                    if (! books.contains(savedBook.getiAtlasBook())) {
                        BookDAO.deleteBook(savedBook, getContext(), false);
                    }
                }

                for (BookVO book : books) {
                    BookDAO.addOrUpdateBook(book, getContext(), false);
                }

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }).start();
    }
}
