/*
 * Tests AssetMediaHashChecker against server book lists and saved books built in memory. The
 * helpers build a server BookVO with id B1 and the given assets, and wrap it as the saved
 * CEPBookVO copy. They also create a folder holding one chapter file under the app's asset
 * directory, which puts an asset on the device. Each test resets the app's statics first, so
 * AppConfig's cached storage directory from an earlier test is cleared.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetMediaHashCheckerTest {

    private static AssetVO asset(String id, String hash) {
        AssetVO asset = new AssetVO();
        asset.setAssetID(id);
        asset.setAssetMediaHash(hash);
        return asset;
    }

    private static BookVO book(String edition, AssetVO... assets) {
        BookVO book = new BookVO();
        book.setBookID("B1");
        book.setBookEditionType(edition);
        book.setBookAssets(new Vector<AssetVO>(Arrays.asList(assets)));
        return book;
    }

    private static CEPBookVO saved(BookVO book) {
        CEPBookVO saved = new CEPBookVO(book);
        Vector<CEPAssetVO> assets = new Vector<CEPAssetVO>();
        for (AssetVO asset : book.getBookAssets()) {
            // Saved assets carry book id B1, the id that book() always sets. The first test
            // expects this id back from getBookId.
            assets.add(new CEPAssetVO(asset, "B1", ""));
        }
        saved.setCepAssets(assets);
        return saved;
    }

    private static void download(String assetID) throws Exception {
        File dir = new File(AppConfig.getAssetsDir(), assetID);
        dir.mkdirs();
        // The folder gets one file so that the asset appears downloaded, not just as an empty
        // directory.
        Files.write(new File(dir, "chapter.xhtml").toPath(), "<html/>".getBytes());
    }

    @Test
    public void onlyDownloadedAssetsWithAnotherHashAreReported() throws Exception {
        BooksTestSupport.resetStatics();
        download("A1");
        download("A2");
        Vector<CEPBookVO> savedBooks = new Vector<CEPBookVO>(Arrays.asList(
                saved(book("STUDENT", asset("A1", "v1"), asset("A2", "v1"), asset("A3", "v1")))));
        // A1 changed and is downloaded; A2 is unchanged; A3 changed but is not on the device.
        BookVO fromServer = book("STUDENT", asset("A1", "v2"), asset("A2", "v1"), asset("A3", "v2"));

        // Of the three server assets, only A1 both changed its hash (v1 to v2) and has a folder.
        // So one update is expected, carrying the server's new hash v2.
        Vector<CEPAssetVO> updates = new AssetMediaHashChecker(Arrays.asList(fromServer), savedBooks).check();

        assertEquals(1, updates.size());
        assertEquals("A1", updates.get(0).getiAtlasAsset().getAssetID());
        assertEquals("v2", updates.get(0).getiAtlasAsset().getAssetMediaHash());
        assertEquals("B1", updates.get(0).getBookId());
    }

    @Test
    public void anotherEditionOfTheBookIsNotCompared() throws Exception {
        BooksTestSupport.resetStatics();
        download("A1");
        Vector<CEPBookVO> savedBooks = new Vector<CEPBookVO>(Arrays.asList(saved(book("STUDENT", asset("A1", "v1")))));

        // The book id and asset id are the same, but the server edition TEACHER differs from the
        // saved STUDENT. The changed hash therefore yields no update.
        assertTrue(new AssetMediaHashChecker(Arrays.asList(book("TEACHER", asset("A1", "v2"))), savedBooks).check().isEmpty());
    }
}
