/*
 * Extends the library EPUB reader fragment with a holder for a LargeTransactionArgs object, which
 * callers set and read through the accessor pair below.
 */
package com.landeto.cedmobile.view.activity.epub;

import android.os.Bundle;

import com.landeto.clo.player.fragment.MHEEPubReaderFragment;

public class CEPEPubReaderFragment extends MHEEPubReaderFragment {

	/**
	 * Stays null until setLargeTransactionArgs is called; onCreate does not fill it.
	 */
	private LargeTransactionArgs largeTransactionArgs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getArguments();
	
	}

	public LargeTransactionArgs getLargeTransactionArgs() {
		return largeTransactionArgs;
	}

	public void setLargeTransactionArgs(LargeTransactionArgs largeTransactionArgs) {
		this.largeTransactionArgs = largeTransactionArgs;
	}
}
