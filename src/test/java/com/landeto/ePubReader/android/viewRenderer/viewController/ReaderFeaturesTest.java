package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.ImageZoom.viewControllers.ImageZoomFragment;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.assetCredits.viewControllers.AssetCreditsViewFragment;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.models.gson.RequestProps;
import com.landeto.ePubReader.android.viewRenderer.utils.AnnotationsPopupManager;
import com.landeto.ePubReader.android.viewRenderer.utils.TTSMgr;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The reader's features that the page starts through the bridge: image zoom, credits, popups, speech. */
public class ReaderFeaturesTest extends ReaderScreenTestCase {

    private File chapter;
    private WebView page;

    /** Opens a one-chapter book at its first page and returns the page's bridge. */
    private AndroidJSIntfImpl openChapter(String... texts) throws Exception {
        chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", texts);
        page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), chapter));
        openTocEntry(0, 0);
        // "Android" is the name the page's bridge is registered under in the WebView.
        return (AndroidJSIntfImpl) shadowOf(page).getJavascriptInterface("Android");
    }

    private String served(String path) {
        // Matches the server's scheme: the port, then the hash code of the chapter's absolute
        // path, then the file's path in the book.
        return "http://localhost:8080/" + chapter.getAbsolutePath().hashCode() + "/" + path;
    }

    private <T> T fragment(Class<T> type) {
        // Fragments are found by the tag that BaseSDKFragment derives from their class.
        return type.cast(renderer.get().getSupportFragmentManager().findFragmentByTag(BaseSDKFragment.getFragmentTag(type)));
    }

    @Test
    public void tappingAPageImageOpensItZoomedWithItsCredit() throws Exception {
        AndroidJSIntfImpl bridge = openChapter("A cell: <img src=\"fig.png\"/>");
        // An 8x8 PNG is written before the message is sent, so the zoom has a real image to
        // decode.
        try (FileOutputStream out = new FileOutputStream(new File(chapter, "OEBPS/fig.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The credit holds HTML. The zoom shows its text with the tags stripped, as "Photo: A.
        // Lab".
        bridge.postMessage("imageModule", "{\"src\":\"" + served("OEBPS/fig.png") + "\",\"credit\":\"Photo: <b>A. Lab</b>\"}");
        shadowOf(Looper.getMainLooper()).idle();

        ImageZoomFragment zoom = fragment(ImageZoomFragment.class);
        assertNotNull(zoom);
        assertNotNull(((ImageView) zoom.getView().findViewById(R.id.imageView)).getDrawable());
        assertEquals("Photo: A. Lab", ((TextView) zoom.getView().findViewById(R.id.credits_view)).getText().toString());
    }

    @Test
    public void assetCreditsOfAWidgetAreListed() throws Exception {
        AndroidJSIntfImpl bridge = openChapter("A widget.");

        // Two credits are listed in order, so row 1 holds the image credit.
        bridge.postMessage("assetCreditsModule", "{\"action\":\"widget-credit-action\",\"credits\":["
                + "{\"text\":\"Video by B.\",\"type\":\"mhe-asset-video\"},{\"text\":\"Image by C.\",\"type\":\"mhe-asset-image\"}]}");
        shadowOf(Looper.getMainLooper()).idle();

        AssetCreditsViewFragment credits = fragment(AssetCreditsViewFragment.class);
        assertNotNull(credits);
        android.widget.ListView list = credits.getView().findViewById(R.id.list_view_credits);
        assertEquals(2, list.getAdapter().getCount());
        TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.row_credit_text_view);
        assertEquals("Image by C.", second.getText().toString());
    }

    @Test
    public void glossaryTermOpensItsDefinitionInAPopup() throws Exception {
        AndroidJSIntfImpl bridge = openChapter("The <a href=\"glossary.xhtml#g1\">nucleus</a> holds DNA.");
        // The glossary file only has to exist by the time the message arrives, when it is read.
        Files.write(new File(chapter, "OEBPS/glossary.xhtml").toPath(), ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><dl>"
                + "<dt id=\"g1\"><dfn>nucleus</dfn></dt><dd><p>The cell's control centre.</p></dd></dl></body></html>").getBytes(StandardCharsets.UTF_8));

        // wordId picks the dt with id g1, and its dfn becomes the popup's title.
        bridge.postMessage("glossaryModule", "{\"isGlossary\":true,\"href\":\"" + served("OEBPS/glossary.xhtml") + "\",\"wordId\":\"g1\"}");
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof AppendixPopupWindow);
        assertEquals("nucleus", ((TextView) popup.getContentView().findViewById(R.id.title)).getText().toString());
        WebView body = popup.getContentView().findViewById(R.id.body);
        // The popup's body is loaded as data with a base URL, not from a URL.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("The cell's control centre."));
    }

    @Test
    public void footnoteOpensItsNoteInAPopup() throws Exception {
        AndroidJSIntfImpl bridge = openChapter("Cells divide.<a href=\"#fn1\">1</a><aside id=\"fn1\"><p>Mitosis or meiosis.</p></aside>");

        // The footnote's href points into the chapter itself. The title is elementText in
        // brackets, "[1]".
        bridge.postMessage("glossaryModule", "{\"isFootnote\":true,\"href\":\"" + served("OEBPS/s1.xhtml#fn1") + "\",\"wordId\":\"fn1\",\"elementText\":\"1\"}");
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof AppendixPopupWindow);
        assertEquals("[1]", ((TextView) popup.getContentView().findViewById(R.id.title)).getText().toString());
        WebView body = popup.getContentView().findViewById(R.id.body);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Mitosis or meiosis."));
    }

    @Test
    public void selectedTextIsReadAloud() throws Exception {
        openChapter("Cells live and divide.");
        TTSMgr.getInstance().stopAndShutdown(); // the engine outlives readers; this test's reader gets a new one
        // Creates the new engine. Robolectric never calls its init listener, so the test reports
        // success by hand, and the engine only speaks after that.
        TTSMgr.getInstance();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // the selection popup as the page's context menu opens it (its gate waits on the annotations database)
        RequestProps selection = new Gson().fromJson("{\"selection\":{\"text\":\"Cells live\"},\"location\":{\"top\":300,\"bottom\":320,\"left\":10,\"right\":90}}", RequestProps.class);
        // Opened directly with the selection the page would send, without going through the page.
        AnnotationsPopupManager.getInstance().launchAnnotationsPopupFromFlexibleLayoutBook(page.getResources().getDisplayMetrics(), selection);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // quick_action_reader is the popup's read-aloud action.
        popup.getContentView().findViewById(R.id.quick_action_reader).performClick();

        assertEquals("Cells live", shadowOf(engine).getLastSpokenText());
    }
}
