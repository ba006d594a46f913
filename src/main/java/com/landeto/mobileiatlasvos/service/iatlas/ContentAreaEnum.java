/*
 * Lists known content areas, each with a display description and three search flags.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * Represents known content areas.
 */
public enum ContentAreaEnum {
    CONNECTED("ConnectED", true),
    WW("Writer's Workspace", false),
    BB("Building Blocks", false),
    /**
     * Four-argument entries give the flags in the order searchable, sshStyleSearch,
     * searchesInConceptsText; here the last one is false.
     */
    SSH("ConnectED 2.0 OSE-Based", true, true, false),
    NON_OSE("ConnectED 2.0 Lesson-Based", true, true, false),
    MATH("ConnectED 2.0 MathML-Based", true, true, true),
    EM4("Everyday Math 4", true, true, true),
    NWBB("Number Worlds/Building Blocks", true, true, true),
    SPIRE("Spire", true, true, false),
    STUDIO("ConnectED 2.0 Studio-Based", true, true, true),
    RD14("Reading 2014", true, true, false),
    FLEX("SRA Flex Literacy", false),
    AB_SS("AB State Standards", true),
    CONCEPT("MGH Concepts", true)
    ;

    private final String description;
    private final boolean searchable;
    public final boolean sshStyleSearch;
    public final boolean searchesInConceptsText;

    /**
     * sshStyleSearch and searchesInConceptsText are public final fields read directly, while
     * description and searchable are reached through getters.
     */
    private ContentAreaEnum(String description,  boolean searchable,  boolean sshStyleSearch,  boolean searchesInConceptsText) {
        this.description = description;
        this.searchable = searchable;
        this.sshStyleSearch = sshStyleSearch;
        this.searchesInConceptsText = searchesInConceptsText;
    }
    
    /**
     * This form turns both extra flags off: WW is unsearchable with neither extra search style,
     * and CONNECTED is searchable with both extra flags off.
     */
    private ContentAreaEnum(String description, boolean searchable) {
        this(description, searchable, false, false);
    }

    public String getDescription() {
        return description;
    }

    public boolean isSearchable() {
        return searchable;
    }
}
