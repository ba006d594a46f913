/*
 * Exercises the downloads fragment inside a bare AppCompatActivity against one seeded book. setUp
 * writes the book and its four assets through BookDAO, then moves three chapters through the
 * AssetUserDAO states: one is still downloading, one is downloaded, and one was downloaded and
 * then deleted. Each test calls show() to attach the fragment and lay out its expandable list,
 * then reads the adapter's groups and children or acts on the list rows.
 */
package com.landeto.cedmobile.view.fragment.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.CEPAssetUserVO;
import com.landeto.cedmobile.model.mob.CEPDeletedAssetUsers;
import com.landeto.cedmobile.view.adapter.downloader.rows.AssetDownloadingRowVO;
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemDeletedGroupRow;
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemGroupRowVO;
import com.landeto.cedmobile.view.adapter.downloader.rows.HeaderGroupRowVO;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import stubs.keystore.AndroidKeyStoreStandIn;

/** The Downloads tab: downloading, downloaded and recently removed chapters grouped by book. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        // Runs first, before the user is set and before any DAO call, so it is in place for
        // everything that follows.
        AndroidKeyStoreStandIn.install();
        // The same user id is used in the storage lookup at the end of the long-press test.
        AppConfig.setLastUser("student1");
        BookVO book = new BookVO();
        book.setBookID("B1");
        book.setBookTitle("Earth Science");
        book.setBookEditionType("STUDENT");
        book.setBookContentArea("CONNECTED");
        book.setBookSequence(1);
        // P1 has group code A and sequence 0, and the three chapters have E with sequences 1 to 3.
        // In the adapter P1 becomes the book's group row, and the chapters are listed under it.
        book.setBookAssets(Arrays.asList(asset("P1", "Earth Science", "A", 0),
                asset("C1", "Rocks", "E", 1), asset("C2", "Water", "E", 2), asset("C3", "Air", "E", 3)));
        BookDAO.addOrUpdateBook(book, context, false);

        AssetUserDAO users = new AssetUserDAO(context);
        // Every chapter starts as downloading. fetchAsset reads back the asset row that
        // addOrUpdateBook just stored.
        for (String id : new String[]{"C1", "C2", "C3"}) users.insertDownloading(AssetDAO.fetchAsset(id, context));
        // C2 and C3 move to downloaded, which leaves C1 as the only chapter still downloading.
        users.updatedDownloaded("C2", "B1");
        users.updatedDownloaded("C3", "B1");
        // C3 is then deleted, so it shows in the recently removed section and not under the book.
        users.deleteAssetUsers("C3", "B1", context);
    }

    @Test
    public void groupsDownloadingDownloadedAndRemovedChaptersByBook() {
        ExpandableListAdapter adapter = show();

        // There are four groups: a header, the P1 book row holding C1 and C2, the deleted-items
        // header, and a deleted-book row holding C3.
        assertEquals(4, adapter.getGroupCount());
        assertTrue(adapter.getGroup(0) instanceof HeaderGroupRowVO);
        assertTrue(adapter.getGroup(1) instanceof BookItemGroupRowVO);
        assertEquals("P1", ((BookItemGroupRowVO) adapter.getGroup(1)).getAssetId());
        assertEquals(2, adapter.getChildrenCount(1));
        // The downloading chapter C1 comes before the downloaded chapter C2 among the book's
        // children.
        assertTrue(adapter.getChild(1, 0) instanceof AssetDownloadingRowVO);
        assertTrue(adapter.getChild(1, 1) instanceof CEPAssetUserVO);
        assertEquals(context.getString(R.string.downloader_title_deleted_items), ((HeaderGroupRowVO) adapter.getGroup(2)).getTitle());
        assertTrue(adapter.getGroup(3) instanceof BookItemDeletedGroupRow);
        assertEquals("C3", ((CEPDeletedAssetUsers) adapter.getChild(3, 0)).getAssetId());
    }

    @Test
    public void aLongPressOnAChapterRemovesIt() throws Exception {
        show();
        // Expands the book group and drains the main looper, so the child rows exist before their
        // flat position is looked up.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Child (1,1) is the downloaded chapter C2. Its packed position is turned into a flat list
        // index. The list was laid out from its top in show(), so the same index also picks the
        // row view passed to the listener.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(flat), flat, list.getItemIdAtPosition(flat));

        // The long press opens a popup menu. Its first item is clicked through the menu's listener
        // as the remove action.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

        // Removal may complete after work posted back to the main looper. The loop sleeps and
        // drains the looper until the book has one child left or ten seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (list.getExpandableListAdapter().getChildrenCount(1) != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        // The asset-user row for C2 and student1 is gone from storage, not only from the list.
        assertEquals(null, AssetUserDAO.Companion.getCEPAssetUser("C2", "B1", "student1", context));
    }

    @Test
    public void progressOfABookKeepsItsChapters() {
        show();
        // Posts a 50 percent progress event for the book asset P1 on the shared bus. After the
        // looper runs, the book must still hold both chapters, so a progress update on a book row
        // does not drop its children.
        BusProvider.getInstance().getBus().post(new DownloadInProgressEvent("P1", 50));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
    }

    private ExpandableListAdapter show() {
        // setup() takes the activity through create, start and resume before the fragment is
        // added.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DownloaderFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.books_expandable_list_view);
        // A fixed 480 by 2000 layout gives the list room to create its row views, which the
        // long-press test reaches through getChildAt.
        list.layout(0, 0, 480, 2000);
        return list.getExpandableListAdapter();
    }

    /**
     * Builds a book asset with a fixed target audience, zip extension and a size of 1,000,000
     * bytes. Only the id, name, group code and sequence vary between calls.
     */
    private static AssetVO asset(String id, String name, String groupCode, int sequence) {
        AssetVO asset = new AssetVO();
        asset.setAssetID(id);
        asset.setAssetName(name);
        asset.setAssetGroupCode(groupCode);
        asset.setAssetTargetAudience("STUDENTS");
        asset.setAssetSequence(sequence);
        asset.setAssetFileExt("zip");
        asset.setAssetFileSize(1000000L);
        return asset;
    }
}
