package com.landeto.ePubReader.android.base;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.landeto.ePubReader.android.utils.BusProvider;

/**
 * Base fragment for all fragments in this library. If this class is hosted by a BaseSDKActivity
 * we will instead get dialogs from that activity.
 */
abstract public class BaseSDKFragment extends Fragment {

	private static final String TAG = "BaseSDKFragment";

	/** The callback this fragment's host class must implement. */
	private BaseSDKFragmentCallback callback;

	//------------------------------------------------------------------------/

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so a paused fragment receives no bus events.
		BusProvider.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.unregister(this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Check if the host class has implemented the right interface.
		if (context instanceof BaseSDKFragmentCallback) {
			// Without this interface, showAlert falls back to building its own dialog from the
			// context.
			callback = (BaseSDKFragmentCallback) context;

		} else {
			Log.w(TAG, "[onAttach] Host class did not implement BaseSDKFragmentCallback. " +
					"Callbacks will be ignored!");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that the detached host activity is no longer referenced.
		callback = null;
	}

	//------------------------------------------------------------------------/

    @Deprecated
	protected void showAlert(final String title, final String message) {

		if (callback != null){
			callback.showDialog(title, message);

		}else if (getContext() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(title);
			builder.setMessage(message);
			builder.show();

		}else{
			Log.w(TAG, "[showAlert] no context to show dialog! " + title + ": " + message);
		}
	}

	public static String getFragmentTag(Fragment fragment) {
				// Canonical name is null for anonymous and local classes, giving a null tag.
				return fragment.getClass().getCanonicalName();
		}

	public static String getFragmentTag(Class fragmentClass) {
		return fragmentClass.getCanonicalName();
	}

	//------------------------------------------------------------------------/

	/** Callback interface that a BaseSDKFragment's host class must implement. */
	public interface BaseSDKFragmentCallback {
		void showDialog(String title, String message);
	}

}
