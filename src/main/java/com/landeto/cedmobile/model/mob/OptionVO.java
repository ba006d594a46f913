/*
 * Holds a title with either a description or a section-divider flag. The description constructor
 * leaves isSectionDivider false, and the divider constructor leaves description null.
 */
package com.landeto.cedmobile.model.mob;

/**
 * Basic value object for simple options
 *
 */
public class OptionVO
{
	protected CharSequence 	title;
	protected CharSequence description;
	protected boolean 	isSectionDivider;
	
	public OptionVO(CharSequence title, String description)
	{
		this.title = title;
		this.description = description;
	}
	
	public OptionVO(CharSequence title, boolean isSection)
	{
		this.title = title;
		this.isSectionDivider = isSection;
	}
	
	public CharSequence getTitle()    	    	{ return title; }
	public CharSequence getDescription() 		{ return description; }
	public boolean isSectionDivider() 			{ return isSectionDivider; }
}
