/*
 * Lists the base roles, each with a readable description. getEnum turns a code string into a
 * constant without throwing, and ADMIN_ROLES groups the two admin roles.
 */
package com.landeto.mobileiatlasvos.service.seg;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum BaseRoleEnum {

	MSG_CRTR		("Message Creator"),
	MSG_APRV		("Message Approver"),
	USER			("User"),
	SA				("Super Admin"),
	ACCT_ADM		("Account Admin"),
	TEACHER			("Teacher"),
	STUDENT			("Student"),
	CPT				("Push the content"),
	EDITORIAL		("Editorial"),
	SUBSCRIPTION	("Subscription services"),
	SALES			("Sales"),
	SUPPORT			("Product Support"),
	EDITOR			("Any editor of content");

	BaseRoleEnum(String description){
		this.description = description;
	}

	private final String description;

	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the constant's name, for example "ACCT_ADM", not its description.
	 */
	public String getName() {
		return this.name();
	} 
	
	@Deprecated
	public String getDesc() {
		return getDescription();
	}

	/**
	 * Returns null instead of throwing for a null or unknown code. The match is exact and
	 * case-sensitive: "SA" gives SA, but "sa" gives null.
	 */
	public static BaseRoleEnum getEnum(String code){
		if(code==null)
			return null;
		
		try{
			return valueOf(code);
		} catch (IllegalArgumentException iae){
			return null;
		}

	}

	/**
	 * Immutable set; adding to it throws UnsupportedOperationException.
	 */
	public static final Set<BaseRoleEnum> ADMIN_ROLES = Collections.unmodifiableSet(EnumSet.of(BaseRoleEnum.SA, BaseRoleEnum.ACCT_ADM));
}
