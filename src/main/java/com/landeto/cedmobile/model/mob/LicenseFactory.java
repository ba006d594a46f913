/*
 * Builds a cached list of license entries from a string-array resource, read in groups of three:
 * title, author, then license text. getLicenses is synchronized, so concurrent first calls
 * populate the list only once and later calls return that same list.
 */
package com.landeto.cedmobile.model.mob;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;

import java.util.ArrayList;
import java.util.List;

public class LicenseFactory
{
	private static List<LicenseVO> licenses;
	
	public static synchronized List<LicenseVO> getLicenses()
	{
		if (licenses == null)
			populate();
		
		return licenses;
	}
	
	private static void populate()
	{
		String [] licenseStrings = App.getContext().getResources().getStringArray(R.array.licenses);
		
		licenses = new ArrayList<LicenseVO>();
		int position = 0;
		// Each pass reads three entries, so the array length must be a multiple of three; with
		// length 7, the third pass runs past the end.
		for (position = 0; position < licenseStrings.length; )
		{
			String title   = licenseStrings[position++];
			String author  = licenseStrings[position++];
			String license = licenseStrings[position++];
			
			LicenseVO vo = new LicenseVO(title, author, license);
			licenses.add(vo);
		}
	}
	
}
