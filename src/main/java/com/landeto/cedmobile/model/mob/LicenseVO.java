/*
 * Holds one license entry's display name, author and license text, all final and fixed at
 * construction.
 */
package com.landeto.cedmobile.model.mob;

public class LicenseVO
{
	public final String displayName;
	public final String displayAuthor;
	public final String displayLicense;
	
	public LicenseVO(String displayName, String displayAuthor, String displayLicense)
	{
		this.displayName      = displayName;
		this.displayAuthor    = displayAuthor;
		this.displayLicense   = displayLicense;
	}
}
