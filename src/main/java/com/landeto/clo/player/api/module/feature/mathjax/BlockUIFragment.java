package com.landeto.clo.player.api.module.feature.mathjax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A transparent full-screen layer that takes every touch, laid over the reader while MathJax
 * renders.
 */
public class BlockUIFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable, so it consumes every touch. With no background it blocks input without hiding
        // the reader.
        view.setClickable(true);
        return view;
    }
}
