/*
 * Tests the glossary module of the EPUB reader fragment by calling onGlossaryItemPressed directly
 * with a link rectangle, a glossary URL ending in a fragment id, and a tap point. Before each
 * test, openChapter writes a two-file book into a temporary folder, gives the reader a data source
 * for it, registers the module and opens chapter1. One test expects a popup WebView inside the
 * page, loaded with the matching dd entry. The other expects an alert that names the missing id.
 * Both wait for their result through await.
 */
package com.landeto.clo.player.api.module.feature.glossary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.clo.R;
import com.landeto.clo.player.fragment.MHEEPubReaderFragment;
import com.landeto.clo.player.fragment.datasource.MHEEPubReaderDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

/** A glossary link tapped in a chapter of the older player, as its page script reports the tap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlossaryModuleImplTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The bounds of the tapped link, given as a JSON object with top, left, bottom and right.
     */
    private static final String RECT = "{\"top\":40,\"left\":20,\"bottom\":60,\"right\":90}";
    private GlossaryModuleImpl glossary;
    private WebView page;
    private String glossaryUrl;

    @Before
    public void openChapter() throws Exception {
        File oebps = tmp.newFolder("book", "OEBPS");
        Files.writeString(new File(oebps, "chapter1.xhtml").toPath(), "<html><body><a href=\"glossary.xhtml#gls-atom\">atom</a></body></html>");
        // The definition's dt carries the id gls-atom, which is the fragment the first test asks
        // for. It is followed by the dd text that the popover must contain.
        Files.writeString(new File(oebps, "glossary.xhtml").toPath(), "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Glossary</title></head>"
                + "<body><dl><dt id=\"gls-atom\"><dfn>atom</dfn></dt><dd>The smallest unit of an element.</dd></dl></body></html>");
        // Points at the glossary file just written. Each test appends a # fragment naming the term
        // to look up.
        glossaryUrl = "file://" + oebps + "/glossary.xhtml";
        Book book = new Book();
        book.getSpine().addResource(new Resource("chapter1.xhtml"));
        book.getSpine().addResource(new Resource("glossary.xhtml"));
        book.setOpfResource(new Resource("OEBPS/content.opf"));

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        AppCompatActivity activity = controller.setup().get();
        MHEEPubReaderFragment reader = new MHEEPubReaderFragment();
        reader.setDataSource(new MHEEPubReaderDataSource() {
            public Book getBook() { return book; }
            // The unzip root is the book folder above OEBPS, matching the OPF path given as
            // OEBPS/content.opf.
            public File getUnzipRoot() { return oebps.getParentFile(); }
        });
        glossary = new GlossaryModuleImpl(activity);
        // The module is added before the fragment is committed, so it is already registered when
        // the reader opens its page.
        reader.addModule(glossary);
        Bundle args = new Bundle();
        args.putString(MHEEPubReaderFragment.ARGS.DESTINATION, "file://" + oebps + "/chapter1.xhtml");
        reader.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
        // The reader's WebView is kept so each test can look for the popup view inside it.
        page = reader.getWebView();
    }

    @Test
    public void aTappedTermShowsItsEntryInAPopover() throws Exception {
        // Taps at 320, 480 with the link bounds above. The URL's fragment gls-atom selects the dt
        // with that id in glossary.xhtml.
        glossary.onGlossaryItemPressed(RECT, glossaryUrl + "#gls-atom", 320f, 480f);
        WebView popover = await(() -> page.findViewById(R.id.popup_view));
        // Only the loaded HTML is checked: it must hold the term's dd element exactly as written
        // in glossary.xhtml.
        assertTrue(shadowOf(popover).getLastLoadDataWithBaseURL().data.contains("<dd>The smallest unit of an element.</dd>"));
    }

    @Test
    public void aTermMissingFromTheGlossaryIsReported() throws Exception {
        // gls-none matches no id in glossary.xhtml, so no entry can be found for it.
        glossary.onGlossaryItemPressed(RECT, glossaryUrl + "#gls-none", 320f, 480f);
        AlertDialog alert = await(ShadowAlertDialog::getLatestAlertDialog);
        // The alert's message must include the text none, taken from the requested gls-none id.
        assertTrue(shadowOf(alert).getMessage().toString().contains("none"));
    }

    /** The glossary is parsed on a thread of its own, which hands back to the main looper. */
    private static <T> T await(java.util.function.Supplier<T> result) throws InterruptedException {
        // Tries up to 200 times, idling the main looper before each read and sleeping 10 ms after
        // a null. That gives roughly two seconds before assertNotNull fails.
        T value = null;
        for (int i = 0; i < 200 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            value = result.get();
            if (value == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull(value);
        return value;
    }
}
