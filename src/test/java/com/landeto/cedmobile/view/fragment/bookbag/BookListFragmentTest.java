/*
 * Covers the course list on NavigationActivity. Each test signs in through BooksTestSupport,
 * builds the activity and runs the sync it requested. openBooks then waits until the RecyclerView
 * both reports and lays out the expected course count. Tests then read rows by position, toggle
 * grid and list, edit the server's JSON and refresh, delete a course from the long-press menu, and
 * plant a downloaded chapter to get the update prompt. The activity and list fields are set by
 * openBooks; the empty-list test skips it and builds the activity itself.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.view.activity.NavigationActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class BookListFragmentTest {

    @AfterClass
    public static void stopServer() {
        BooksTestSupport.stop();
    }

    /**
     * Set by openBooks, or directly by the empty-list test, and read by the test that follows.
     */
    private NavigationActivity activity;
    /**
     * The course RecyclerView, set by openBooks and read by title and the assertions.
     */
    private RecyclerView list;

    /** Signs in, opens the app's start screen and does the sync that the empty list asks for. */
    private void openBooks(int expectedCourses) throws Exception {
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        BooksTestSupport.performRequestedSync();
        list = activity.findViewById(R.id.course_recycler_view);
        // Waits for both the adapter count and the laid-out child count, since title reads child
        // views by position and those exist only once laid out.
        BooksTestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expectedCourses
                && list.getChildCount() == expectedCourses);
    }

    private String title(int position) {
        // The position is a child index of the RecyclerView, which matches the course order only
        // while every row is laid out, as openBooks waits for.
        return ((TextView) list.getChildAt(position).findViewById(R.id.course_title)).getText().toString();
    }

    @Test
    public void theUsersCoursesAreListed() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        openBooks(3);
        assertEquals("Earth Science", title(0));
        assertEquals("Water Planet", title(1));
    }

    @Test
    public void theButtonTogglesGridAndList() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        openBooks(3);
        // The click swaps in a GridLayoutManager at once, but the rows are rebuilt afterwards, so
        // the child count is awaited before a row is inspected.
        activity.findViewById(R.id.recycler_action).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        BooksTestSupport.until(() -> list.getChildCount() == 3);
        // The chosen mode is kept in AppConfig as the enum constant's name, and a grid card hides
        // its title view.
        assertEquals(BookListFragment.LayoutManagerType.GRID_LAYOUT_MANAGER.name(), AppConfig.getCourseMode());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.course_title).getVisibility());
    }

    @Test
    public void refreshShowsACourseAddedOnTheServer() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        openBooks(3);
        // Adds B200 to the first user's books in the server data; only a refresh followed by the
        // requested sync brings the count to four.
        BooksTestSupport.editServer(json -> ((ArrayNode) json.get("users").get(0).get("books")).add("B200"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        BooksTestSupport.performRequestedSync();
        BooksTestSupport.until(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void aUserWithoutCoursesSeesTheEmptyMessage() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        // The first user's books are emptied before the activity is built, so the first sync finds
        // no courses and the empty message is shown.
        BooksTestSupport.editServer(json -> ((ObjectNode) json.get("users").get(0)).putArray("books"));
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        BooksTestSupport.performRequestedSync();
        TextView message = activity.findViewById(R.id.msg_txt);
        BooksTestSupport.until(() -> message.getText().toString().equals(activity.getString(R.string.bb_none)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_layout).getVisibility());
    }

    @Test
    public void deletingACourseRemovesItsDownloads() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        openBooks(3);
        AssetUserDAO users = new AssetUserDAO(activity);
        // Stores a downloading record for the first asset of the first stored book, then marks
        // A101 in B100 as downloaded; the test takes these ids to be that same asset and book.
        users.insertDownloading(BookDAO.fetchAllBooks(activity).get(0).getCepAssets().get(0));
        users.updatedDownloaded("A101", "B100");
        assertNotNull(AssetUserDAO.Companion.getCEPAssetUser("A101", "B100", "student1", activity));

        // The long press opens a popup menu; its first item is invoked through the recorded
        // listener, and the dialog's positive button confirms the delete.
        list.getChildAt(0).findViewById(R.id.course_card_group).performLongClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion runs later, so the test polls until the download record for A101 in B100 is
        // gone.
        BooksTestSupport.until(() -> AssetUserDAO.Companion.getCEPAssetUser("A101", "B100", "student1", activity) == null);
    }

    @Test
    public void aChangedDownloadedChapterPromptsForTheUpdate() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        openBooks(3);
        // A file under AppConfig's assets directory in a folder named A101 makes that chapter look
        // downloaded. The server then gets a new media hash for the first book's first asset.
        File chapter = new File(AppConfig.getAssetsDir(), "A101");
        chapter.mkdirs();
        Files.write(new File(chapter, "chapter.xhtml").toPath(), "<html/>".getBytes());
        BooksTestSupport.editServer(json -> ((ObjectNode) json.get("books").get(0).get("bookAssets").get(0)).put("assetMediaHash", "rocks-v2"));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        BooksTestSupport.performRequestedSync();

        // The refresh sync must see the changed hash and show a dialog whose message is the
        // update_all_books string.
        BooksTestSupport.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.update_all_books), message.getText().toString());
    }
}
