/*
 * Pairs file types with extension strings. isSupportedFileType tests only the pdf and bookdat
 * extensions, so files never match VSBOOK or KITABOO here.
 */
package com.landeto.cedmobile.model.mob;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public enum SupportedAssetFileType
{
	PDF("pdf"),
	BOOKDAT("bookdat"),
	VSBOOK("<VSBOOK>"),
    KITABOO("<KITABOO>");
	
	public final String extension;
	
	SupportedAssetFileType(String ext)
	{
		this.extension = ext;
	}
	
	public static boolean isSupportedFileType(File file)
	{
		return isBookDat(file) || isPdf(file);
	}
	
	public static boolean isBookDat(File file)
	{
		return FilenameUtils.isExtension( file.getName(), BOOKDAT.extension);
	}
	
	/**
	 * FilenameUtils.isExtension compares case-sensitively, so "notes.PDF" is not reported as a
	 * PDF.
	 */
	public static boolean isPdf(File file)
	{
		return FilenameUtils.isExtension( file.getName(), PDF.extension);
	}
}
