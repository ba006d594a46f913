/*
 * Defines each concrete role as a pair of an application and a base role. The description is built
 * once in the constructor from both parts. Several constants share a base role (SA appears for
 * COLORADO, MGH and ROSES), so a role is only identified by the application and the base role
 * together.
 */
package com.landeto.mobileiatlasvos.service.seg;

public enum RoleEnum {
	
	CMS_EDITOR		(ApplicationEnum.CMS			,BaseRoleEnum.EDITOR),
	
	COLORADO_SA		(ApplicationEnum.COLORADO		,BaseRoleEnum.SA),
	COLORADO_STUDENT(ApplicationEnum.COLORADO		,BaseRoleEnum.STUDENT),
	COLORADO_TEACHER(ApplicationEnum.COLORADO		,BaseRoleEnum.TEACHER),
	
	MGH_SA			(ApplicationEnum.MGH			,BaseRoleEnum.SA),
	
	MYBOOKS_SUPPORT	(ApplicationEnum.MYBOOKS		,BaseRoleEnum.SUPPORT),
	
	ROSES_EDITORIAL	(ApplicationEnum.ROSES			,BaseRoleEnum.EDITORIAL),
	ROSES_SA		(ApplicationEnum.ROSES			,BaseRoleEnum.SA),
	ROSES_SALES		(ApplicationEnum.ROSES			,BaseRoleEnum.SALES),
	ROSES_SUBSCRIPTION(ApplicationEnum.ROSES		,BaseRoleEnum.SUBSCRIPTION),
	
	SYSTEM_ACCT_ADM	(ApplicationEnum.SYSTEM			,BaseRoleEnum.ACCT_ADM),
	SYSTEM_CPT		(ApplicationEnum.SYSTEM			,BaseRoleEnum.CPT),
	SYSTEM_USER		(ApplicationEnum.SYSTEM			,BaseRoleEnum.USER),
	
	TMS_MSG_APRV	(ApplicationEnum.TMS			,BaseRoleEnum.MSG_APRV),
	TMS_MSG_CRTR	(ApplicationEnum.TMS			,BaseRoleEnum.MSG_CRTR);
	
	RoleEnum (ApplicationEnum app, BaseRoleEnum baseRole){
		// The application description, a space, then the base role description; for example,
		// TMS_MSG_APRV gives "Targeted Message System Message Approver".
		description = app.description + " " + baseRole.getDescription();
		application = app;
		this.baseRole = baseRole;
	}
	
	private final String description;

	private final ApplicationEnum application;
	
	private final BaseRoleEnum baseRole;
	
	
	public String getDescription() {
		return description;
	}

	public ApplicationEnum getApplication() {
		return application;
	}

	public BaseRoleEnum getBaseRole() {
		return baseRole;
	}
	
	@Deprecated
	public String getApp() {
		// Returns the application's name, for example "TMS" for TMS_MSG_CRTR.
		return application.name;
	}

	@Deprecated
	public String getCode() {
		// Returns only the base role's name, for example "SA" for both MGH_SA and ROSES_SA, so
		// pair it with getApp to tell roles apart.
		return baseRole.name();
	}
	
	public String getName() {
		return this.name();
	}

	@Deprecated
	public String getDesc() {
		return getDescription();
	}
	
	}
