package com.landeto.cedmobile.view.fragment.resourceview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.landeto.cedmobile.R;

/**
 * Placeholder fragment that only inflates an empty layout.
 */
public class DummyFragmentJ extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate; both must use the same key or the value
     * reads back as null.
     */
    private static String ARG_PARAM1 = "param1";
    private static String ARG_PARAM2 = "param2";

    /**
     * Stay null when the fragment is created without arguments or a key is absent.
     */
    private String mParam1 = null;
    private String mParam2 = null;

    public DummyFragmentJ() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment may be built with the public constructor instead of newInstance, so
        // arguments can be missing.
        if (args != null) {
            mParam1 = args.getString(ARG_PARAM1);
            mParam2 = args.getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dummy, container, false);
    }

    /**
     * Returns a new instance of this fragment with the given arguments.
     *
     * @param param1 -- string for arg param 1
     * @param param2 -- string for arg param 2
     * @return fragment -- DummyFragmentJ
     */
    public static DummyFragmentJ newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than constructor parameters so they survive the fragment
        // being recreated.
        DummyFragmentJ fragment = new DummyFragmentJ();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
}
