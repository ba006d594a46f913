/*
 * Holds string codes for asset types and a check for whether a file extension marks a compound
 * file. Each code above the node group is a constant whose value is the same text as its name,
 * while the node constants use other values, such as "N_COURSE" for NODE_COURSE. Since the codes
 * are plain strings, compare them with equals rather than ==. The extension check reads a private
 * set that a static initializer fills once when the class loads.
 */
package com.landeto.mobileiatlasvos.service.cmr;

import java.util.HashSet;
import java.util.Set;

public class AssetType {
	
	public final static String LSNSECTN = "LSNSECTN";
	public final static String LSNBLADE = "LSNBLADE";
	public final static String LESSON = "LESSON";
	public final static String TASKTMPL = "TASKTMPL";
	public final static String SSHMEDIA = "SSHMEDIA";
	public final static String LRNOBJCT = "LRNOBJCT";
	public final static String VOCABSET = "VOCABSET";
	public final static String VOCABLST = "VOCABLST";
	public final static String VOCAB = "VOCAB";
	public final static String VID = "VID";
	public final static String ETOOL = "ETOOL";
	public final static String ETOOLSET = "ETOOLSET";
	public final static String ETOOLTYP = "ETOOLTYP";
	public final static String SKETCHPAD = "SKETCHPAD";
	public final static String IMG = "IMG";
	public final static String SND = "SND";
	public final static String SWF = "SWF";
	public final static String TXT = "TXT";
	public final static String MKT_PROG = "MKT_PROG";
	public final static String ILINK = "ILINK";
	public final static String TUPLE = "TUPLE";
	public final static String DOC = "DOC";
	public final static String LINK = "LINK";
	public final static String PRES_GRP = "PRES_GRP";
	public final static String PRES_SLD = "PRES_SLD";
	public final static String PRES_RSC = "PRES_RSC";
	public final static String F_FOLDER = "F_FOLDER";

    public final static String QLITE = "QLITE";
	
	public final static String EVLPOINT = "EVLPOINT";
	public final static String ITERATN = "ITERATN";
	public final static String F_TEST = "F_TEST";
	public final static String EXT_TEST = "EXT_TEST";

	public final static String OPAQUE = "OPAQUE";
	public final static String IWB_RESC = "IWB_RESC";
	public final static String MOB_BOOK = "MOB_BOOK";
    public final static String LVL_RDR = "LVL_RDR";
	public static final String INSTRGRP = "INSTRGRP";
	public static final String PERSON = "PERSON";
	public static final String INSTITUT = "INSTITUT";
	public static final String COMPOSIT = "COMPOSIT";
	public static final String AB_STD = "AB_STD";
	public static final String ANY = "ANY";
    public static final String AB_GRADE = "AB_GRADE";
    public static final String AB_STATE = "AB_STATE";
	public static final String AB_SUBJ = "AB_SUBJ";
    public static final String COMPOUND = "COMPOUND";
	public static final String EBOOK = "EBOOK";
	public static final String CAREER = "CAREER";


    // Nodes
	public static final String NODE_STANDARD = "AB_TOPIC";
    public static final String NODE_COURSE = "N_COURSE";
    public static final String NODE_CONCEPT = "N_CONCPT";
    public static final String NODE_LESSON_PLAN = "N_LPLAN";

	/**
	 * Filled only by the static block below, with "zip" and "sit", and only read after that.
	 * Entries are lower case and have no leading dot.
	 */
	private final static Set<String> COMPOUND_EXTs = new HashSet<String>();
	static {
		COMPOUND_EXTs.add("zip");
		COMPOUND_EXTs.add("sit");
	}

	/**
	 * Exact, case-sensitive lookup: "zip" and "sit" give true, while "ZIP", ".zip" and "tar" give
	 * false. A null argument gives false, because HashSet.contains accepts null and this set never
	 * holds a null entry.
	 */
	public static boolean isValidCompoundFileExt (String fileExt) {
		
		if (COMPOUND_EXTs.contains(fileExt)) {
			return(true);
		} else {
			return(false);
		}
		
	}
}
