/*
 * Lists third-party licenses taken from LicenseFactory through LicenseListAdapter, and on a tap
 * opens a dialog titled with the chosen license's display name and showing its text. The licenses
 * field holds the same list given to the adapter, so the click handler can look up a tapped row by
 * its position; the list is fetched again each time the view is created.
 */
package com.landeto.cedmobile.view.fragment.info;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.model.mob.LicenseFactory;
import com.landeto.cedmobile.model.mob.LicenseVO;
import com.landeto.cedmobile.view.adapter.info.LicenseListAdapter;

import java.util.List;

/**
 * Displays list of third-party related licenses to which the product must adhere.
 */
public class LicenseListFragment extends ListFragment {
    /**
     * Null until onViewCreated runs; onListItemClick depends on it being the exact list backing
     * the adapter.
     */
    List<LicenseVO> licenses;

    public LicenseListFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LicenseListAdapter licenseListAdapter;
        // Fetched before the adapter is built so the adapter and this field share one list.
        licenses = LicenseFactory.getLicenses();
        licenseListAdapter = new LicenseListAdapter( this.getActivity(),
                licenses);
        this.setListAdapter(licenseListAdapter);
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // get throws IndexOutOfBoundsException if position falls outside the list.
        final LicenseVO eachLicenseVO = licenses.get(position);
        final MaterialAlertDialogBuilder alertDialogBuilder
                = new MaterialAlertDialogBuilder(this.getActivity());
        final LayoutInflater layoutInflater
                = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setView below attaches it to the dialog.
        final View promptsView = layoutInflater.inflate(R.layout.license_alert, null);
        final TextView license = (TextView) promptsView.findViewById(R.id.license_text);

        license.setText(eachLicenseVO.displayLicense);

        // A positive button with a null listener just dismisses the dialog when pressed.
        alertDialogBuilder.setTitle(eachLicenseVO.displayName)
                .setView(promptsView)
                .setPositiveButton(R.string.ha_close, null)
                .create()
                .show();
    }


}
