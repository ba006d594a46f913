package com.landeto.cedmobile.view.fragment.template;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A full-screen translucent mask laid under an overlay fragment: it dims the screen below and
 * takes every touch, so nothing under the overlay can be used.
 */
public class ModalMaskFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mask = new View(inflater.getContext());
        mask.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An alpha of 0x99 is 153/255, so this is about 60% black over the screen below.
        mask.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        // Clickable, so the mask consumes touches instead of passing them to the views under it.
        mask.setClickable(true);
        return mask;
    }
}
