/*
 * Exercises ResourceControllerJ, which keeps one stack of library levels for the directory tab and
 * one of search results for the search tab, and lists the current level's resources. The first
 * test pushes onto both stacks, switches tabs and pops. It shows that pushing the same level or
 * the same search term again replaces the top, that each tab keeps its own filter string, and that
 * popping the last level returns false and empties the stack. The second test shows that a level
 * with sub-libraries lists only those. It also shows that an asset-only level lists one header per
 * tag plus an Uncategorized header, and that some asset types, extensions and audiences are left
 * out depending on the session role.
 */
package com.landeto.cedmobile.controller.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.resources.ResourceControllerJ.DisplayedTab;
import com.landeto.cedmobile.model.dao.asset.AssetHeaderJ;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the resource browser: its two stacks, per-tab filters and what a level lists. */
@RunWith(RobolectricTestRunner.class)
public class ResourceControllerJTest {

    /**
     * A bare Robolectric activity, which is enough for the controller's constructor and for
     * setDisplayedTab.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void stacksReplaceARepeatedLevelAndPopToLeave() {
        ResourceControllerJ c = new ResourceControllerJ(activity, null, DisplayedTab.DIRECTORY);
        LibraryVO root = library("root", library("a"));
        c.pushNewLibraryStack(root);
        // The same library pushed a second time replaces the top instead of stacking, so the size
        // stays 1.
        c.pushNewLibraryStack(root);
        assertEquals(1, c.getLibraryStackSize());
        c.pushNewSearchResults(library("r1"), "rock");
        // A second result for the same term "rock" replaces the first, even though its library
        // differs.
        c.pushNewSearchResults(library("r2"), "rock");
        assertEquals(1, c.getSearchStackSize());

        // The filter is set while the directory tab is shown. Switching to search must hide it
        // (null), and switching back must restore "dir".
        c.setFilterString("dir");
        c.setDisplayedTab(activity, DisplayedTab.SEARCH);
        assertNull(c.getFilterString());
        assertEquals("rock", c.getCurrentSearchTerm());
        // The search stack holds one entry, so the first pop succeeds and the second reports that
        // nothing is left to pop.
        assertTrue(c.popCurrentViewStack());
        assertFalse(c.popCurrentViewStack());

        c.setDisplayedTab(activity, DisplayedTab.DIRECTORY);
        assertEquals("dir", c.getFilterString());
        // Popping the only directory level returns false, yet it still removes the level, and the
        // filter is cleared along with it.
        assertFalse(c.popCurrentViewStack());
        assertEquals(0, c.getLibraryStackSize());
        assertNull(c.getFilterString());
    }

    @Test
    public void aLevelListsSubLibrariesFirstElseSupportedAssetsByCategory() {
        // The role is static session state. It is set before any list is built because it decides
        // which audiences are shown.
        AppConfig.setSessionRoleType(AppConfig.ROLE_STUDENT);
        ResourceControllerJ c = new ResourceControllerJ(activity, null, DisplayedTab.DIRECTORY);
        LibraryVO mixed = library("mixed", library("child"));
        mixed.setLibraryResources(list(asset("x", "DOC", "pdf", null)));
        c.pushNewLibraryStack(mixed);
        // "mixed" has both a child library and an asset, yet only the child is listed, and the
        // level is not filterable.
        assertEquals("child", ((LibraryVO) c.getCurrentResourceList().get(0)).getLibraryId());
        assertFalse(c.getIsFilterable());

        LibraryVO assets = library("assets");
        AssetVO both = asset("both", "DOC", "pdf", null);
        both.setAssetTag(Arrays.asList("maps", "Labs"));
        assets.setLibraryResources(list(both, asset("plain", "IMG", "png", null), asset("flash", "VID", "flv", null),
                asset("odd", "GAME", "pdf", null), asset("key", "DOC", "pdf", "TEACHERS")));
        c.pushNewLibraryStack(assets);
        List<Resource> headers = c.getCurrentResourceList();
        // The tags sort as Labs, then maps, with Uncategorized last. "both" carries two tags, so
        // it is listed under a tag header rather than under Uncategorized.
        assertEquals(Arrays.asList("Labs", "maps", "Uncategorized"), names(headers));
        assertEquals(Arrays.asList("both"), ids(((AssetHeaderJ) headers.get(0)).getAssetList()));
        // For a student, only the untagged "plain" is under Uncategorized; "flash" (flv), "odd"
        // (type GAME) and "key" (TEACHERS audience) are absent.
        assertEquals(Arrays.asList("plain"), ids(((AssetHeaderJ) headers.get(2)).getAssetList()));

        AppConfig.setSessionRoleType(AppConfig.ROLE_TEACHER);
        // After switching the role to teacher, a new call lists "key" as well without any new
        // push, so the list is rebuilt from the current role on each call.
        assertEquals(Arrays.asList("plain", "key"), ids(((AssetHeaderJ) c.getCurrentResourceList().get(2)).getAssetList()));
        // Pushing an asset header as a level makes that level filterable, unlike the library level
        // above.
        c.pushNewLibraryStack(c.getCurrentResourceList().get(2));
        assertTrue(c.getIsFilterable());
    }

    /**
     * Builds a library whose id and name are both the given id. Children are set only when some
     * are passed.
     */
    private static LibraryVO library(String id, LibraryVO... children) {
        LibraryVO library = new LibraryVO();
        library.setLibraryId(id);
        library.setLibraryName(id);
        if (children.length > 0) library.setLibraryLibraries(new ArrayList<>(Arrays.asList(children)));
        return library;
    }

    private static AssetVO asset(String id, String type, String ext, String audience) {
        AssetVO asset = new AssetVO();
        asset.setAssetID(id);
        asset.setAssetName(id);
        asset.setAssetType(type);
        asset.setAssetFileExt(ext);
        asset.setAssetTargetAudience(audience);
        return asset;
    }

    private static ArrayList<AssetVO> list(AssetVO... assets) {
        return new ArrayList<>(Arrays.asList(assets));
    }

    /**
     * Collects the display names of the listed resources in list order, so the order of the
     * headers can be compared.
     */
    private static List<String> names(List<Resource> resources) {
        List<String> names = new ArrayList<>();
        for (Resource r : resources) names.add(r.getResourceDisplayName());
        return names;
    }

    private static List<String> ids(List<AssetVO> assets) {
        List<String> ids = new ArrayList<>();
        for (AssetVO a : assets) ids.add(a.getAssetID());
        return ids;
    }
}
