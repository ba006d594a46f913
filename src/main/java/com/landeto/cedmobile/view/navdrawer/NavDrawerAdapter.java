/*
 * Adapts the static options array to a list. Count, item and id come straight from the array, and
 * each row is a one-line text view showing the option's text resource.
 */
package com.landeto.cedmobile.view.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.cedmobile.R;

/**
 * The drawer's options, in the order CentralFragmentActivity.selectItem takes them.
 */
public class NavDrawerAdapter extends BaseAdapter {

    /** No option has an image (imgId 0). */
    public static final NavOptionVO[] options = {
            new NavOptionVO(0, R.string.drawer_bookbag),
            new NavOptionVO(0, R.string.drawer_info),
            new NavOptionVO(0, R.string.drawer_settings)
    };

    /**
     * Used only to get an inflater for new rows.
     */
    private final Context context;

    public NavDrawerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an option's id changes if the array is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The cast holds because every row comes from
        // simple_list_item_1, whose root is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(options[position].textId);
        return row;
    }
}
