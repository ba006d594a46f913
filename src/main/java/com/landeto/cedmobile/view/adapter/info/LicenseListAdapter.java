/*
 * Feeds a list view with one row per license entry, inflating the row layout only when no recycled
 * row is passed in and filling its title and description text views from the entry's display name
 * and author.
 */
package com.landeto.cedmobile.view.adapter.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.model.mob.LicenseVO;

import java.util.List;

public class LicenseListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so later changes to it show up on the next getCount or
     * getView call.
     */
    private final List<LicenseVO> licenses;

    public LicenseListAdapter(Context context, List<LicenseVO> licenses) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.licenses = licenses;
    }


    @Override
    public int getCount() {
        return licenses.size();
    }

    @Override
    public Object getItem(int position) {
        return licenses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LicenseVO license = licenses.get(position);

        // A recycled row is reused as is, and both of its text fields are overwritten below, so no
        // text from an earlier position remains.
        if (convertView == null) {
            convertView = inflater.inflate(com.landeto.cedmobile.R.layout.license_list_element, null);
        }

        setName(license, convertView);
        setAuthor(license, convertView);

        return convertView;
    }

    private void setAuthor(LicenseVO license, View elementView) {
        TextView author = elementView.findViewById(com.landeto.cedmobile.R.id.element_description);
        author.setText(license.displayAuthor);
    }

    private void setName(LicenseVO license, View elementView) {
        TextView name = elementView.findViewById(com.landeto.cedmobile.R.id.element_title);
        name.setText(license.displayName);
    }
}
