/*
 * Holds the asset type codes as string constants and decides whether an asset's type is supported
 * by checking it against the fixed list built from TYPES.
 */
package com.landeto.cedmobile.model.dao.asset;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.util.Arrays;
import java.util.List;

public final class AssetTypeConstants {

    /**
     * A single comma-separated string of content-area codes rather than a list.
     */
    public static String CONTENT_AREAS_TO_RETURN = "CONNECTED,SSH,NON_OSE,MATH,RD14,OCR,SPIRE";
    public static final String EBOOK = "EBOOK"; // PDF
    public static final String DOC = "DOC"; // DOCUMENTS
    public static final String LVL_RDR = "LVL_RDR"; // Difficulty Reader
    public static final String MOB_BOOK = "MOB_BOOK"; // Health Ed Books
    public static final String COMPOUND = "COMPOUND"; // Compound Asset
    public static final String LINK = "LINK"; // WebLink
    public static final String VID = "VID"; // Video
    public static final String IMG = "IMG";
    public static final String SND = "SND"; // Audio
    public static final String COMPOSIT = "COMPOSIT"; // All Digital Course Resources
    public static final String EXT_TEST = "EXT_TEST"; // External Test
    public static final String SWF = "SWF"; // Flash Video
    public static final String IWB_RESC = "IWB_RESC";
    public static final String N_COURSE = "N_COURSE";
    public static final String CAREER = "CAREER";
    public static final String N_LPLAN = "N_LPLAN"; // Lesson Planning
    public static final String TUPLE = "TUPLE";
    public static final String OPAQUE = "OPAQUE";
    public static final String ILINK = "ILINK";

    /**
     * The supported subset; SWF, IWB_RESC, N_COURSE, CAREER, N_LPLAN, TUPLE and OPAQUE are defined
     * above but left out, so isSupported returns false for them.
     */
    private static final String[] TYPES = {MOB_BOOK, // Health Ed Books
                                 EBOOK, // PDF
                                 DOC, // Documents
                                 COMPOUND, // Compound Asset
                                 LINK, // WebLink
                                 LVL_RDR, // Difficulty Reader
                                 VID, // Video
                                 IMG,
                                 SND, // Audio
                                 COMPOSIT, // All Digital Course Resources
                                 ILINK,
                                 EXT_TEST}; // External Test

    /**
     * Arrays.asList gives a fixed-size view backed by TYPES, so add and remove throw, while set
     * writes through to the array.
     */
    public static final List<String> SUPPORTED_TYPES = Arrays.asList(TYPES);

    /**
     * Throws so that even reflective construction fails.
     */
    private AssetTypeConstants() {
        throw new UnsupportedOperationException("Instantiating utility class");
    }

    /**
     * The match uses equals, so it is exact and case-sensitive; a null asset gives false, and so
     * does a null type, since the list holds no null.
     */
    public static boolean isSupported(AssetVO asset) {
        if (asset == null) return false;
        return SUPPORTED_TYPES.contains(asset.getAssetType());
    }
}
