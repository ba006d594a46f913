/*
 * Lists content areas, each carrying a readable description fixed by its constructor, plus a fixed
 * array that picks five of the fourteen constants for mobile use.
 */
package com.landeto.mobileiatlasvos.service.cmr;

public enum ContentArea {

	CONNECTED ("ConnectED"),
    WW ("Writer's Workspace"),
    BB ("Building Blocks"),
    SSH ("ConnectED 2.0 OSE-Based"),
    NON_OSE ("ConnectED 2.0 Lesson-Based"),
    MATH ("ConnectED 2.0 MathML-Based"),
    EM4 ("Everyday Math 4"),
    NWBB ("Number Worlds/Building Blocks"),
    SPIRE ("Spire"),
    STUDIO ("ConnectED 2.0 Studio-Based"),

	RD14 ("Reading 2014"),
	FLEX ("SRA Flex Literacy"),
		
	AB_SS ("AB State Standards"),
	CONCEPT ("MGH Concepts");

	public static final ContentArea[] MOBILE_SUPPORTED_CONTENT_AREAS = 
		new ContentArea[] {CONNECTED, SSH, NON_OSE, MATH, RD14};
	
	/**
	 * Display label set once per constant. It differs from name(), which returns the identifier,
	 * such as NON_OSE.
	 */
	public final String description;
	
	private ContentArea(String description) {
		this.description = description;
	}

}
