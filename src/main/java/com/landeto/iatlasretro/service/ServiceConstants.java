/*
 * Collects shared constants and small enums in one interface. Its fields are implicitly public
 * static final and its nested enums implicitly static, so callers read them as ServiceConstants.X
 * without any instance.
 */
package com.landeto.iatlasretro.service;

public interface ServiceConstants {

    /**
     * Held as text, not a boolean, so a reader has to convert it; Boolean.parseBoolean(UseCDN)
     * gives true.
     */
    String UseCDN = "true";

    /**
     * Each level keeps its readable label in description; compareTo and ordinal() follow
     * declaration order, so A sorts before E, and reordering the constants changes both.
     */
    enum TeachingLevel {
        A("English Language Learner"),
        B("Approaching Grade Level"),
        C("On Grade Level"),
        D("Beyond Grade Level"),
        E("Intervention");

        public final String description;

        TeachingLevel(String description) {
            this.description = description;
        }
    }

    /**
     * Lowercase constants like these return exactly their written text from name(), e.g.
     * ThumbnailSize.small.name() is "small".
     */
    enum ThumbnailSize {
        small,
        medium,
        large;
    }

    enum SyllabusIncludes {
        chapters
    }

    enum StudentTaskFilter {
        current,
        past
    }

    enum LibraryIncludes {
        libraries,
        resources
    }

    enum LvlRdrFilters {
        theme,
        genre,
        skill,
        feature,
        grade,
        guide,
        lexile,
        dra,
        rr
    }

    /**
     * value holds the status text; only LOAD_FAILED's text differs from its lowercased constant
     * name.
     */
    enum IWBConversionResult {
        DONE("done"),
        QUEUED("queued"),
        PROCESSING("processing"),
        LOAD_FAILED("failed to load source file");

        String value;

        IWBConversionResult(String value) {
            this.value = value;
        }
    }

    enum CourseIncludes {
        classes,
        syllabi
    }

    enum ClassIncludes {
        users
    }

    enum ChapterIncludes {
        lessons
    }

    enum ThisWeeksReads {
        game,
        read,
        word
    }

    enum Platform {
        Windows,
        OSX,
        iOS,
        Android
    }

    /**
     * Same four names as Platform but a separate type, so the two never compare equal;
     * TargetDevice.valueOf(platform.name()) converts any of the four.
     */
    enum TargetDevice {
        Windows,
        OSX,
        iOS,
        Android
    }

    enum Encoding {
        std,
        secure
    }

    enum Resolution {
        basic,
        mobile,
        resolved,
        all
    }

    enum AssetType {
        CAREER,
        COMPOSIT,
        COMPOUND,
        DOC,
        EBOOK,
        EXT_TEXT,
        ILINK,
        IMG,
        IWB_RESC,
        LINK,
        LVL_RDR,
        MOB_BOOK,
        N_COURSE,
        N_LPLAN,
        OPAQUE,
        SND,
        SWF,
        TUPLE,
        VID;

    }

    enum ContentArea {
        NWBB,
        EM4,
        FLEX,
        RD14,
        STUDIO,
        MATH,
        NON_OSE,
        SSH,
        BB,
        WW,
        CONNECTED
    }

}
