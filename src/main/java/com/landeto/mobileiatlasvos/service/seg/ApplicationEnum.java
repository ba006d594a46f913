/*
 * Hand-built enumeration of applications: the private constructor means only the static instances
 * below exist, each carrying a name, an integer id and a description. The matching int constants
 * give the same ids as compile-time constants, so they can be used where constant expressions are
 * required, such as switch case labels.
 */
package com.landeto.mobileiatlasvos.service.seg;

public class ApplicationEnum {
	/**
	 * A plain string, not an ApplicationEnum instance; it equals no instance's name.
	 */
	public static final String ALL_APPS = "_ALL_";

	private ApplicationEnum(String name, int id, String description) {
		this.name = name;
		this.id = id;
		this.description = description;
	}

	/**
	 * Ids are not contiguous (0, then 8 to 13), and nothing checks that they are unique.
	 */
	public static final int _MGH = 0;
	public static final int _SYSTEM = 8;
	public static final int _TMS = 9;
	public static final int _MYBOOKS = 10;
	public static final int _ROSES = 11;
	public static final int _COLORADO = 12;
	public static final int _CMS = 13;


	public static final ApplicationEnum MGH = new ApplicationEnum("MGH",_MGH, "McGraw-Hill Internal Pseudo-App");
	public static final ApplicationEnum SYSTEM = new ApplicationEnum("SYSTEM",_SYSTEM,"Internally used apps (i.e. AsCoMa)");
	public static final ApplicationEnum TMS = new ApplicationEnum("TMS", _TMS, "Targeted Message System");
	public static final ApplicationEnum MYBOOKS = new ApplicationEnum("MYBOOKS",_MYBOOKS, "My Books");
	public static final ApplicationEnum ROSES = new ApplicationEnum("ROSES",_ROSES, " Rights Management 2.0");
	public static final ApplicationEnum COLORADO = new ApplicationEnum("COLORADO",_COLORADO, "ConnectED");
	public static final ApplicationEnum CMS = new ApplicationEnum("CMS", _CMS, "Content Management System");


	public final String name;

	public final int id;

	public final String description;
}
