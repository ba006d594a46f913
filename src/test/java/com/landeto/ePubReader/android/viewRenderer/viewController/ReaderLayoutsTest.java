package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.customViews.LockableViewPager;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Books laid out other than as flowing text: fixed-layout pages in spreads, pages read aloud from media overlays. */
public class ReaderLayoutsTest extends ReaderScreenTestCase {

    private static void replace(File file, String what, String with) throws Exception {
        Path path = file.toPath();
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(what, with).getBytes(StandardCharsets.UTF_8));
    }

    private String html(LockableViewPager pager, int page) {
        PageSpreadAdapter adapter = (PageSpreadAdapter) pager.getAdapter();
        WebView view = adapter.getRegisteredFragment(page).getView().findViewById(R.id.page_spread_webview);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void fixedLayoutBookShowsItsPagesOneByOneInPortrait() throws Exception {
        File chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Atlas", "Map one.", "Map two.");
        replace(new File(chapter, "OEBPS/content.opf"), "</metadata>", "<meta property=\"rendition:layout\">pre-paginated</meta></metadata>");
        for (String page : new String[]{"s1", "s2"}) {
            replace(new File(chapter, "OEBPS/" + page + ".xhtml"), "<title>", "<meta name=\"viewport\" content=\"width=600, height=800\"/><title>");
        }
        openReader(ReaderTestBooks.book(tmp.newFolder("search"), chapter));
        LockableViewPager pager = renderer.get().findViewById(R.id.view_pager_fixed_layout);
        long end = System.currentTimeMillis() + 10000;
        while (pager.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(2, pager.getAdapter().getCount());
        String prefix = chapter.getAbsolutePath().hashCode() + "/OEBPS/";
        assertTrue(html(pager, 0), html(pager, 0).contains(prefix + "s1.xhtml"));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(pager, 1), html(pager, 1).contains(prefix + "s2.xhtml"));
    }
}
