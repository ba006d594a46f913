package com.landeto.ePubReader.android.stubs;

import com.landeto.ePubReader.android.audioSync.models.MediaParObject;
import com.landeto.ePubReader.android.models.FootNoteItem;
import com.landeto.ePubReader.android.models.GlossaryItem;
import com.landeto.ePubReader.android.models.JTocNode;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadCfi;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPort;
import com.landeto.ePubReader.android.models.SearchItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Stand-in for the reader's native EPUB engine (libepubNative, behind NativeGlue), which no
 * registry serves. A Robolectric shadow: it skips loading the library and does the native
 * methods' work with epublib on the unzipped chapter packages. Containers and locations are
 * handles (longs) into tables kept here. A location's string form is
 * "epubcfi(/&lt;2*(package+1)&gt;/6/&lt;2*(spine+1)&gt;[idref]!)".
 */
@Implements(NativeGlue.class)
public class ShadowNativeGlue {

    private static final Pattern CFI_PATTERN = Pattern.compile("epubcfi\\(/(\\d+)/6/(\\d+)(\\[[^\\]]*\\])?!?.*\\)");

    static class Pkg {
        String expandedDir;
        String name;   // the chapter's folder name, e.g. its asset id
        String opfDir = "";
        String opfText = "";
        Book book;
        List<String> spinePaths = new ArrayList<>();   // relative to expandedDir
        List<String> spineIds = new ArrayList<>();
    }

    static class Container {
        Pkg[] pkgs;
        String searchDir;
        String userRole;
    }

    static class Loc {
        long container;
        int pkg;
        int spine;
    }

    private static final Map<Long, Container> containers = new HashMap<>();
    private static final Map<Long, Loc> locations = new HashMap<>();
    private static long nextHandle = 1;

    /**
     * Robolectric calls this between tests, so a handle from one test resolves to nothing in the
     * next. nextHandle is not reset, so handle numbers keep rising across tests, and
     * getCFIFromStringRep reads against the newest container made since the last reset.
     */
    @Resetter
    public static synchronized void reset() {
        containers.clear();
        locations.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    private static synchronized long handle() {
        return nextHandle++;
    }

    @Implementation
    protected static long createContainer(String[] containerValues) {
        Container c = new Container();
        c.pkgs = new Pkg[containerValues.length];
        long ref = handle();
        containers.put(ref, c);
        return ref;
    }

    @Implementation
    protected static long createSingleEPubContainer(String bookFilePath) {
        long ref = createContainer(new String[]{bookFilePath});
        installPackage(ref, bookFilePath, 0);
        return ref;
    }

    @Implementation
    protected static boolean installPackage(long containerObjRef, String packagePath, int index) {
        Container c = containers.get(containerObjRef);
        if (c == null || index < 0 || index >= c.pkgs.length) {
            return false;
        }
        try {
            Pkg p = readPackage(new File(packagePath));
            c.pkgs[index] = p;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Pkg readPackage(File dir) throws IOException {
        String containerXml = new String(Files.readAllBytes(new File(dir, "META-INF/container.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("full-path=\"([^\"]+)\"").matcher(containerXml);
        if (!m.find()) {
            throw new IOException("no package document in " + dir);
        }
        Pkg p = new Pkg();
        p.expandedDir = dir.getAbsolutePath();
        p.name = dir.getName().replaceAll("[.$#\\[\\]/:]", "_");
        String opfPath = m.group(1);
        p.opfDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
        p.opfText = new String(Files.readAllBytes(new File(dir, opfPath).toPath()), StandardCharsets.UTF_8);

        Resources resources = new Resources();
        addFiles(resources, dir, "");
        p.book = new EpubReader().readEpub(resources);
        for (int i = 0; i < p.book.getSpine().size(); i++) {
            Resource r = p.book.getSpine().getResource(i);
            p.spinePaths.add(p.opfDir + r.getHref());
            p.spineIds.add(r.getId());
        }
        return p;
    }

    private static void addFiles(Resources resources, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(resources, f, prefix + f.getName() + "/");
            } else {
                resources.add(new Resource(Files.readAllBytes(f.toPath()), prefix + f.getName()));
            }
        }
    }

    @Implementation
    protected static long uninstallPackage(long containerObjRef, int pkgIndex) {
        Container c = containers.get(containerObjRef);
        if (c != null && pkgIndex >= 0 && pkgIndex < c.pkgs.length) {
            c.pkgs[pkgIndex] = null;
        }
        return containerObjRef;
    }

    private static Pkg pkg(long containerRef, int index) {
        Container c = containers.get(containerRef);
        return c == null || index < 0 || index >= c.pkgs.length ? null : c.pkgs[index];
    }

    private static Pkg firstInstalled(long containerRef) {
        Container c = containers.get(containerRef);
        if (c != null) {
            for (Pkg p : c.pkgs) {
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    private static long location(long containerRef, int pkg, int spine) {
        Loc loc = new Loc();
        loc.container = containerRef;
        loc.pkg = pkg;
        loc.spine = spine;
        long ref = handle();
        locations.put(ref, loc);
        return ref;
    }

    /** A package that is not installed counts as one spine item. */
    private static int spineCount(Container c, int pkg) {
        return c.pkgs[pkg] == null ? 1 : Math.max(1, c.pkgs[pkg].spinePaths.size());
    }

    @Implementation
    protected static long getCFIFromPath(long containerObjRef, String path) {
        Container c = containers.get(containerObjRef);
        if (c == null || path == null) {
            return 0;
        }
        String clean = path.replaceAll("[?#].*$", "");
        for (int i = 0; i < c.pkgs.length; i++) {
            Pkg p = c.pkgs[i];
            if (p == null) {
                continue;
            }
            // a URL of the local server names its package by the folder's hash code
            if (clean.contains("/" + p.expandedDir.hashCode() + "/") || !clean.matches(".*/-?\\d+/.*")) {
                for (int s = 0; s < p.spinePaths.size(); s++) {
                    String sp = p.spinePaths.get(s);
                    if (clean.equals(sp) || clean.endsWith("/" + sp) || (!p.opfDir.isEmpty() && clean.equals(sp.substring(p.opfDir.length())))) {
                        return location(containerObjRef, i, s);
                    }
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static String getPathFromCfi(long containerObjRef, long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        Pkg p = loc == null ? null : pkg(containerObjRef, loc.pkg);
        if (p == null || loc.spine >= p.spinePaths.size()) {
            return null;
        }
        return p.spinePaths.get(loc.spine);
    }

    @Implementation
    protected static int getPkgIndexForLocation(long containerObjRef, long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        return loc == null ? -1 : loc.pkg;
    }

    /** The spine index counts through all packages in order. */
    @Implementation
    protected static int getSpineFromCfi(long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        Container c = loc == null ? null : containers.get(loc.container);
        if (c == null) {
            return -1;
        }
        int index = 0;
        for (int i = 0; i < loc.pkg; i++) {
            index += spineCount(c, i);
        }
        return index + loc.spine;
    }

    @Implementation
    protected static long getCFIFromSpineIndex(long containerObjRef, int position) {
        Container c = containers.get(containerObjRef);
        if (c == null || position < 0) {
            return -1;
        }
        for (int i = 0; i < c.pkgs.length; i++) {
            int n = spineCount(c, i);
            if (position < n) {
                return location(containerObjRef, i, position);
            }
            position -= n;
        }
        return -1;
    }

    @Implementation
    protected static long getFirstLocationForPkg(long containerObjRef, int index) {
        Container c = containers.get(containerObjRef);
        if (c == null || index < 0 || index >= c.pkgs.length) {
            return -1;
        }
        return location(containerObjRef, index, 0);
    }

    @Implementation
    protected static long getFirstSpineItemCfi(long containerObjRef) {
        return getFirstLocationForPkg(containerObjRef, 0);
    }

    /** The next (or previous) linear spine item, crossing into the neighbouring package; 0 past either end. */
    @Implementation
    protected static long getLinearCFI(long containerObjRef, long cfiObjRef, boolean goFwd) {
        Loc loc = locations.get(cfiObjRef);
        Container c = containers.get(containerObjRef);
        if (loc == null || c == null) {
            return 0;
        }
        int pkg = loc.pkg;
        int spine = loc.spine + (goFwd ? 1 : -1);
        while (true) {
            if (spine < 0) {
                if (--pkg < 0) {
                    return 0;
                }
                spine = spineCount(c, pkg) - 1;
            } else if (spine >= spineCount(c, pkg)) {
                if (++pkg >= c.pkgs.length) {
                    return 0;
                }
                spine = 0;
            }
            Pkg p = c.pkgs[pkg];
            if (p == null || p.book.getSpine().getSpineReferences().get(spine).isLinear()) {
                return location(containerObjRef, pkg, spine);
            }
            spine += goFwd ? 1 : -1;
        }
    }

    @Implementation
    protected static String getStringRepCFI(long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        if (loc == null) {
            return null;
        }
        Pkg p = pkg(loc.container, loc.pkg);
        String idref = p != null && loc.spine < p.spineIds.size() ? "[" + p.spineIds.get(loc.spine) + "]" : "";
        // Locations stop at the spine item. The string carries no step inside the content
        // document, unlike a full EPUB CFI, so every place within one spine item gives the same
        // string. For example, package 0, spine 2 with idref "c3" gives epubcfi(/2/6/6[c3]!).
        return "epubcfi(/" + 2 * (loc.pkg + 1) + "/6/" + 2 * (loc.spine + 1) + idref + "!)";
    }

    @Implementation
    protected static long getCFIFromStringRep(String representation) {
        Matcher m = representation == null ? null : CFI_PATTERN.matcher(representation);
        if (m == null || !m.matches() || containers.isEmpty()) {
            return -1;
        }
        // Each even step is halved back to an index, so /4/6/8 gives package 1, spine 3. An odd
        // step such as /5 also gives 1 by integer division. Anything after the "!" passes the
        // pattern and is dropped.
        int pkg = Integer.parseInt(m.group(1)) / 2 - 1;
        int spine = Integer.parseInt(m.group(2)) / 2 - 1;
        // the string form names no container: it is read against the latest one
        long containerRef = java.util.Collections.max(containers.keySet());
        Container c = containers.get(containerRef);
        if (pkg < 0 || pkg >= c.pkgs.length || spine < 0 || spine >= spineCount(c, pkg)) {
            return -1;
        }
        return location(containerRef, pkg, spine);
    }

    @Implementation
    protected static long getCFIFromSpineId(long containerObjRef, String spineID) {
        Container c = containers.get(containerObjRef);
        String spineId = getSpineIdFromSpineIdRef(containerObjRef, spineID);
        String chapter = spineId.equals(spineID) ? null : spineID.substring(0, spineID.length() - spineId.length() - 1);
        if (c != null) {
            for (int i = 0; i < c.pkgs.length; i++) {
                if (c.pkgs[i] != null && (chapter == null || chapter.equals(c.pkgs[i].name)) && c.pkgs[i].spineIds.contains(spineId)) {
                    return location(containerObjRef, i, c.pkgs[i].spineIds.indexOf(spineId));
                }
            }
        }
        return -1;
    }

    /** A spine id ref is "chapter:spineId" (spine ids, being XML ids, hold no colon). */
    @Implementation
    protected static String getSpineIdFromSpineIdRef(long containerObjRef, String navElement) {
        return navElement.substring(navElement.lastIndexOf(':') + 1);
    }

    /** Names the chapter as well as the spine item, since chapters often share spine ids. */
    @Implementation
    protected static String createSpineIDRefFromLocation(long containerObjRef, long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        String spineId = getDocumentId(cfiObjRef);
        return spineId == null ? null : pkg(loc.container, loc.pkg).name + ":" + spineId;
    }

    @Implementation
    protected static long createCFIFromStableSpine(long containerObjRef, String stableId) {
        return getCFIFromSpineId(containerObjRef, stableId);
    }

    @Implementation
    protected static boolean hasStableSpine(long containerObjRef) {
        return false;
    }

    /** The spine item id of a location (the page asks for it by the location's reference). */
    @Implementation
    protected static String getDocumentId(long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        Pkg p = loc == null ? null : pkg(loc.container, loc.pkg);
        return p == null || loc.spine >= p.spineIds.size() ? null : p.spineIds.get(loc.spine);
    }

    @Implementation
    protected static String getRelativeContentDocumentBase(long containerObjRef) {
        Pkg p = firstInstalled(containerObjRef);
        return p == null ? "" : p.opfDir;
    }

    @Implementation
    protected static Object[] getTocForPackage(long containerObjRef, int index) {
        Pkg p = pkg(containerObjRef, index);
        if (p == null) {
            return null;
        }
        return toNodes(containerObjRef, index, p, p.book.getTableOfContents().getTocReferences());
    }

    private static JTocNode[] toNodes(long containerRef, int pkgIndex, Pkg p, List<TOCReference> refs) {
        JTocNode[] nodes = new JTocNode[refs.size()];
        for (int i = 0; i < refs.size(); i++) {
            TOCReference ref = refs.get(i);
            JTocNode node = new JTocNode();
            node.setLabel(ref.getTitle());
            if (ref.getResource() != null) {
                node.setRelativeHref(p.opfDir + ref.getCompleteHref());
                int spine = p.spinePaths.indexOf(p.opfDir + ref.getResource().getHref());
                node.setCfiRef(spine < 0 ? -1 : location(containerRef, pkgIndex, spine));
            }
            if (!ref.getChildren().isEmpty()) {
                node.setSubItems(toNodes(containerRef, pkgIndex, p, ref.getChildren()));
            }
            nodes[i] = node;
        }
        return nodes;
    }

    @Implementation
    protected static void setSearchDirectory(long containerObjRef, String searchTargetDirectory) {
        Container c = containers.get(containerObjRef);
        if (c != null) {
            c.searchDir = searchTargetDirectory;
        }
    }

    /**
     * Every occurrence (case-insensitive) of the text in the installed packages' spine documents,
     * in reading order, with up to 30 characters of the text before and after it.
     */
    @Implementation
    protected static Object[] getSearchResults(long containerObjRef, String textToFind) {
        Container c = containers.get(containerObjRef);
        List<SearchItem> results = new ArrayList<>();
        if (c == null || textToFind == null || textToFind.isEmpty()) {
            return new Object[0];
        }
        String needle = textToFind.toLowerCase();
        for (int i = 0; i < c.pkgs.length; i++) {
            Pkg p = c.pkgs[i];
            if (p == null) {
                continue;
            }
            for (int s = 0; s < p.spinePaths.size(); s++) {
                String text;
                try {
                    text = new String(Files.readAllBytes(new File(p.expandedDir, p.spinePaths.get(s)).toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    continue;
                }
                int body = text.indexOf("<body");
                text = text.substring(Math.max(0, body)).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
                String lower = text.toLowerCase();
                int occurrence = 0;
                // The text searched is the markup from "<body" on, with each tag turned into a
                // space and runs of whitespace collapsed. Hits do not overlap, since the next
                // search starts after the match: "aa" in "aaa" is found once. The occurrence count
                // restarts at 0 in each spine document.
                for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                    SearchItem item = new SearchItem(text.substring(Math.max(0, at - 30), at),
                            text.substring(at + needle.length(), Math.min(text.length(), at + needle.length() + 30)),
                            text.substring(at, at + needle.length()), 0);
                    item.setCfiRef(location(containerObjRef, i, s));
                    item.setSearchResultIdx(occurrence++);
                    results.add(item);
                }
            }
        }
        return results.toArray();
    }

    @Implementation
    protected static String getTitle(long containerRef) {
        Pkg p = firstInstalled(containerRef);
        return p == null ? null : p.book.getTitle();
    }

    @Implementation
    protected static String getCreator(long containerRef) {
        Pkg p = firstInstalled(containerRef);
        return p == null || p.book.getMetadata().getAuthors().isEmpty() ? null : p.book.getMetadata().getAuthors().get(0).toString();
    }

    @Implementation
    protected static String getBookIdentifier(long containerObjRef) {
        Pkg p = firstInstalled(containerObjRef);
        return p == null || p.book.getMetadata().getIdentifiers().isEmpty() ? null : p.book.getMetadata().getIdentifiers().get(0).getValue();
    }

    @Implementation
    protected static String createBookUUID(long containerObjRef) {
        String id = getBookIdentifier(containerObjRef);
        return id == null ? null : java.util.UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Implementation
    protected static String getCoverPath(long containerRef) {
        Pkg p = firstInstalled(containerRef);
        return p == null || p.book.getCoverImage() == null ? null : new File(p.expandedDir, p.opfDir + p.book.getCoverImage().getHref()).getAbsolutePath();
    }

    private static String opfMeta(long containerRef, String property, String fallback) {
        Pkg p = firstInstalled(containerRef);
        if (p != null) {
            Matcher m = Pattern.compile("property=\"" + property + "\"[^>]*>([^<]+)<").matcher(p.opfText);
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        return fallback;
    }

    @Implementation
    protected static String getPageLayout(long containerObjRef) {
        return opfMeta(containerObjRef, "rendition:layout", "reflowable");
    }

    @Implementation
    protected static String getPageSpread(long containerObjRef) {
        return opfMeta(containerObjRef, "rendition:spread", "auto");
    }

    @Implementation
    protected static String getPageOrientation(long containerObjRef) {
        return opfMeta(containerObjRef, "rendition:orientation", "auto");
    }

    @Implementation
    protected static boolean hasMediaOverlay(long containerObjRef) {
        Pkg p = firstInstalled(containerObjRef);
        return p != null && p.opfText.contains("media-overlay=");
    }

    @Implementation
    protected static String getMediaOverlayClass(long containerObjRef) {
        return opfMeta(containerObjRef, "media:active-class", "-epub-media-overlay-active");
    }

    /**
     * A fixed single rendition. readPackage reads only the first full-path that container.xml
     * names, whatever other renditions the book lists, so setCurrentRenditionIndex below accepts
     * index 0 only.
     */
    @Implementation
    protected static int multipleRenditionsAvailable(long containerObjRef) {
        return 1;
    }

    @Implementation
    protected static int getCurrentRenditionIndex(long containerObjRef) {
        return 0;
    }

    @Implementation
    protected static boolean setCurrentRenditionIndex(long containerObjRef, int index) {
        return index == 0;
    }

    /**
     * The role is stored on the container, but no method here reads it. Answers are the same for a
     * STUDENT or a TEACHER role.
     */
    @Implementation
    protected static void setUserRole(long containerObjRef, String userRole) {
        Container c = containers.get(containerObjRef);
        if (c != null) {
            c.userRole = userRole;
        }
    }

    /**
     * A fixed true for every container and location.
     */
    @Implementation
    protected static boolean isPageSearchable(long containerObjRef) {
        return true;
    }

    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** The definitions (dd) that follow a glossary term (dt) with the given id, up to the next term. */
    private static List<String[]> definitions(String filePath, String termId) {
        List<String[]> defs = new ArrayList<>();
        String text = readFile(filePath);
        int at = text.indexOf("id=\"" + termId + "\"");
        int end = at < 0 ? -1 : text.indexOf("<dt", at);
        String entry = at < 0 ? "" : text.substring(at, end < 0 ? text.length() : end);
        Matcher m = Pattern.compile("<dd([^>]*)>(.*?)</dd>", Pattern.DOTALL).matcher(entry);
        while (m.find()) {
            Matcher lang = Pattern.compile("lang=\"([^\"]+)\"").matcher(m.group(1));
            defs.add(new String[]{lang.find() ? lang.group(1) : "", m.group(2)});
        }
        return defs;
    }

    /** The languages a glossary term is defined in; a term without language variants gives none. */
    @Implementation
    protected static String[] getLanguages(String filePath, String termId) {
        List<String> langs = new ArrayList<>();
        for (String[] def : definitions(filePath, termId)) {
            if (!def[0].isEmpty()) {
                langs.add(def[0]);
            }
        }
        return langs.toArray(new String[0]);
    }

    /** A glossary term and its definition in the given language (the first one when none matches). */
    @Implementation
    protected static Object getGlossaryContent(String filePath, String termId, String language) {
        GlossaryItem item = new GlossaryItem();
        Matcher term = Pattern.compile("id=\"" + Pattern.quote(termId) + "\"[^>]*>(.*?)</dt>", Pattern.DOTALL).matcher(readFile(filePath));
        item.setGlossaryTerm(term.find() ? term.group(1).replaceAll("<[^>]*>", "").trim() : null);
        for (String[] def : definitions(filePath, termId)) {
            if (item.getDefinitionHtml() == null || def[0].equalsIgnoreCase(language)) {
                item.setDefinitionHtml(def[1]);
            }
        }
        return item;
    }

    /** The content of the note element with the given id. */
    @Implementation
    protected static Object getFootNoteContent(String filePath, String noteId) {
        FootNoteItem item = new FootNoteItem();
        Matcher m = Pattern.compile("<(\\w+)[^>]*id=\"" + Pattern.quote(noteId) + "\"[^>]*>(.*?)</\\1>", Pattern.DOTALL).matcher(readFile(filePath));
        item.setDefinitionHtml(m.find() ? m.group(2) : null);
        return item;
    }

    /** The pages shown together from a location of a fixed-layout book: it on the left and the next page on the right. */
    @Implementation
    protected static PageSpreadCfi getPageSpreadCFI(long containerObjRef, long cfiObjRef) {
        // Always puts the given location on the left and the next linear item on the right,
        // whatever page-spread-left or page-spread-right properties the spine items carry. At the
        // last item the right frame gets 0 from getLinearCFI.
        PageSpreadCfi spread = new PageSpreadCfi();
        spread.setMainCfi(cfiObjRef);
        spread.setLeftFrameCfi(cfiObjRef);
        spread.setRightFrameCfi(getLinearCFI(containerObjRef, cfiObjRef, true));
        return spread;
    }

    /** A fixed-layout page's size, from its viewport meta tag (-1 when it gives none). */
    @Implementation
    protected static PageSpreadViewPort getPageSpreadViewPort(long containerObjRef, long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        Pkg p = loc == null ? null : pkg(containerObjRef, loc.pkg);
        if (p == null) {
            return null;
        }
        // The first unquoted "width=" and "height=" digits anywhere in the page are taken. For
        // example, content="width=1200, height=1600" gives 1200 by 1600.
        String page = readFile(new File(p.expandedDir, p.spinePaths.get(loc.spine)).getPath());
        Matcher w = Pattern.compile("width=(\\d+)").matcher(page);
        Matcher h = Pattern.compile("height=(\\d+)").matcher(page);
        PageSpreadViewPort viewPort = new PageSpreadViewPort();
        viewPort.setPrimaryCfi(cfiObjRef);
        viewPort.setWidth(w.find() ? Integer.parseInt(w.group(1)) : -1);
        viewPort.setHeight(h.find() ? Integer.parseInt(h.group(1)) : -1);
        return viewPort;
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String manifestItem(Pkg p, String id) {
        Matcher m = Pattern.compile("<item\\s[^>]*id=\"" + Pattern.quote(id) + "\"[^>]*>").matcher(p.opfText);
        return m.find() ? m.group() : "";
    }

    /** A SMIL clock value ("1.5s", "500ms", "0:00:01.5") in milliseconds. */
    private static int millis(String clock) {
        if (clock == null) {
            return 0;
        }
        // Only the "ms", "s" and colon forms are read; "0:01:02.5" gives (0*60+1)*60+2.5 = 62.5 s,
        // so 62500. SMIL's "h" and "min" metrics, as in "2min", reach parseDouble and throw
        // NumberFormatException.
        if (clock.endsWith("ms")) {
            return (int) Double.parseDouble(clock.substring(0, clock.length() - 2));
        }
        if (clock.endsWith("s")) {
            return (int) (Double.parseDouble(clock.substring(0, clock.length() - 1)) * 1000);
        }
        double seconds = 0;
        for (String part : clock.split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (int) (seconds * 1000);
    }

    /** The audio clips of a location's media overlay (its SMIL pars), in order; null when the page has none. */
    @Implementation
    protected static MediaParObject[] GetMediaSequenceForLocation(long containerObjRef, long cfiObjRef) {
        Loc loc = locations.get(cfiObjRef);
        Pkg p = loc == null ? null : pkg(containerObjRef, loc.pkg);
        String overlay = p == null ? null : attribute(manifestItem(p, p.spineIds.get(loc.spine)), "media-overlay");
        if (overlay == null) {
            return null;
        }
        File smil = new File(p.expandedDir, p.opfDir + attribute(manifestItem(p, overlay), "href"));
        List<MediaParObject> pars = new ArrayList<>();
        Matcher par = Pattern.compile("<par[^>]*>(.*?)</par>", Pattern.DOTALL).matcher(readFile(smil.getPath()));
        while (par.find()) {
            Matcher text = Pattern.compile("<text[^>]*>").matcher(par.group(1));
            Matcher audio = Pattern.compile("<audio[^>]*>").matcher(par.group(1));
            if (text.find() && audio.find()) {
                String src = attribute(text.group(), "src");
                pars.add(new MediaParObject(new File(smil.getParentFile(), attribute(audio.group(), "src")).getAbsolutePath(),
                        millis(attribute(audio.group(), "clipBegin")), millis(attribute(audio.group(), "clipEnd")),
                        src.substring(src.indexOf('#') + 1)));
            }
        }
        return pars.toArray(new MediaParObject[0]);
    }
}
