package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.downloadLink.viewControllers.DownloadLinkActivity;
import com.landeto.ePubReader.android.events.ShowWhereILeftEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.EPubDataSource;
import com.landeto.ePubReader.android.models.ExpandedFileDataSource;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.utils.BusProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Moving between chapters: the seek bar and its history, the last read location, chapters not downloaded yet. */
public class ReaderChaptersTest extends ReaderScreenTestCase {

    /**
     * Entry i-1 is where chapter i's files are, or for a zipped chapter, the folder it will unzip
     * into.
     */
    private final List<File> chapters = new ArrayList<>();

    /** A book whose chapters are downloaded, except those named in notDownloaded (zipped, for the reader to unzip). */
    private WebView openBook(int count, int... notDownloaded) throws Exception {
        List<EPubDataSource> sources = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            File dir = ReaderTestBooks.writeChapter(tmp.newFolder("ch" + i), "c" + i, "Topic " + i, "Text of chapter " + i + ".");
            boolean zipped = false;
            // A plain scan of the list; a chapter named twice is still just zipped.
            for (int n : notDownloaded) {
                zipped |= n == i;
            }
            sources.add(zipped ? ReaderTestBooks.zipped("Chapter " + i, dir) : new ExpandedFileDataSource("Chapter " + i, dir));
            chapters.add(zipped ? new File(tmp.getRoot(), "unzipped/ch" + i) : dir);
        }
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), sources));
        // Opens the first chapter so that each test starts on chapter 1.
        openTocEntry(0, 0);
        return page;
    }

    private String pageOf(int chapter) {
        // Chapter numbers start at 1. pageOf(2) is the path hash of chapters.get(1) followed by
        // "/OEBPS/s1.xhtml".
        return chapters.get(chapter - 1).getAbsolutePath().hashCode() + "/OEBPS/s1.xhtml";
    }

    /**
     * Polls for up to 10 s and fails when time runs out. It drains the main looper each round so
     * that results posted by background work are delivered.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Drags the seek bar's thumb to the given progress and lets go. */
    private void seekTo(int progress) {
        SeekBar seekBar = renderer.get().findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start, move, then stop, in the order a drag makes; the jump is expected once tracking
        // stops.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekBarJumpsToAChapterAndBackReturns() throws Exception {
        WebView page = openBook(3);

        // Progress 100 lands on the last of the three chapters.
        seekTo(100);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(pageOf(3)));

        // Back returns to the chapter the seek started from.
        renderer.get().findViewById(R.id.seekbar_back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(pageOf(1)));
    }

    @Test
    public void chapterNotDownloadedIsOfferedForDownloadAndOpensWhenDone() throws Exception {
        openBook(2, 2);

        seekTo(100);
        // The reader asks for the download by starting an activity, which Robolectric only
        // records, so the test builds that activity itself.
        Intent prompt = shadowOf(renderer.get()).getNextStartedActivity();
        assertEquals(DownloadLinkActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<DownloadLinkActivity> download = Robolectric.buildActivity(DownloadLinkActivity.class, prompt).setup();
        assertEquals("Chapter 2", ((TextView) download.get().findViewById(R.id.download_link_frag_chapter_title)).getText().toString());

        download.get().findViewById(R.id.download_footer).performClick();
        // The download activity finishing is the signal that the chapter has unzipped and opened.
        await(() -> download.get().isFinishing());
        assertTrue(EpubNavigationHelper.getInstance().getCurrentRelativeHref().endsWith(pageOf(2)));
        download.destroy();
    }

    @Test
    public void lastLocationReadElsewhereIsOfferedAndOpened() throws Exception {
        WebView page = openBook(2);
        // The local location is in chapter 1, so the posted location in chapter 2 differs from it.
        ReaderPreferencesMgr.getInstance().setLastLocationLocal("epubcfi(/2/6/2[c1s1]!)");

        BusProvider.post(new ShowWhereILeftEvent("epubcfi(/4/6/2[c2s1]!)"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(renderer.get().getString(R.string.load_last_location_msg), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(pageOf(2)));
    }

    @Test
    public void tocDownloadsAllChaptersAndDeletesOne() throws Exception {
        WebView page = openBook(2, 2);
        // getDataSrc counts from zero, so index 1 is chapter 2.
        DataSourceContainer second = ReaderCore.getInstance().getBook().getDataSrc(1);

        renderer.get().findViewById(R.id.top_level_toc_download_all).performClick();
        await(() -> second.getTransactionState() == TransactionState.COMPLETE);
        openTocEntry(1, 0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(pageOf(2)));

        ExpandableListView toc = renderer.get().findViewById(R.id.top_level_toc_list);
        // A long press on chapter 2's row opens the chapter menu, and the delete item is clicked
        // through its listener.
        toc.getExpandableListAdapter().getGroupView(1, false, null, toc).performLongClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.chapter_menu_delete));
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting puts the chapter back to not started and removes its unzipped files.
        assertEquals(TransactionState.NOT_STARTED, second.getTransactionState());
        assertFalse(new File(chapters.get(1), "OEBPS/s1.xhtml").exists());
    }

    @Test
    public void chapterWhoseArchiveWasCutShortUnzipsOnceItIsWhole() throws Exception {
        openBook(2, 2);
        DataSourceContainer second = ReaderCore.getInstance().getBook().getDataSrc(1);
        File zip = new File(tmp.getRoot(), "ch2.zip");
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Cutting the archive to half its length makes the unzip fail, so the chapter must stay
        // not started.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        chapters.get(1).getParentFile().mkdirs(); // the folder the chapters unzip into
        // AsyncTasks now run inline, so one idle completes the whole download attempt.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Button downloadAll = renderer.get().findViewById(R.id.top_level_toc_download_all);

        downloadAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransactionState.NOT_STARTED, second.getTransactionState());

        // The archive is whole again, and the same button retries the chapter.
        Files.write(zip.toPath(), whole);
        downloadAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransactionState.COMPLETE, second.getTransactionState());
        assertTrue(new File(chapters.get(1), "OEBPS/s1.xhtml").exists());
    }

    @Test
    public void tocCancelsTheDownloadsInProgress() throws Exception {
        openBook(2, 2);
        DataSourceContainer second = ReaderCore.getInstance().getBook().getDataSrc(1);
        List<Runnable> unzips = new ArrayList<>();
        // Tasks are queued, not run, so the test decides when the unzip starts.
        ShadowPausedAsyncTask.overrideExecutor(unzips::add);
        Button downloadAll = renderer.get().findViewById(R.id.top_level_toc_download_all);
        String cancel = renderer.get().getString(R.string.alert_cancel);

        downloadAll.performClick();
        unzips.forEach(Runnable::run);
        // the unzip's first progress report reaches the drawer, which then offers to cancel
        for (int i = 0; i < 20 && !cancel.equals(downloadAll.getText().toString()); i++) {
            // Runs one task at a time, because idle() would also run what follows the progress
            // report. The loop is capped at 20 tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The same button, now labelled cancel, stops the download.
        downloadAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TransactionState.NOT_STARTED, second.getTransactionState());
        assertFalse(new File(chapters.get(1), "OEBPS/s1.xhtml").exists());
        // After cancelling, the button shows the download-all label again.
        assertEquals(renderer.get().getString(R.string.download_all), downloadAll.getText().toString());
    }
}
