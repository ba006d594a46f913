/*
 * Binds a list of Credit objects to ListView rows. Each row shows the credit text, rendered as
 * HTML when HTMLDetector finds markup and as plain text otherwise. It also shows a thumbnail that
 * AssetCreditsViewHelper picks from the credit's file path or asset type. Recycled rows reuse a
 * view holder kept in the row's tag, so child views are looked up only when a row is first
 * inflated.
 */
package com.landeto.ePubReader.android.assetCredits.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.assetCredits.utils.AssetCreditsViewHelper;
import com.landeto.ePubReader.android.models.gson.Credit;
import com.landeto.ePubReader.android.utils.HTMLDetector;

import java.util.ArrayList;

public class AssetCreditsAdapter extends BaseAdapter {
    private ArrayList<Credit> data;
    private Context context;
    private LayoutInflater inflater;

    public AssetCreditsAdapter(ArrayList<Credit> data, Context context) {
        this.data = data;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEmpty() {
        // Reports false when data is null, although getCount gives 0 in that case.
        return data != null && data.isEmpty();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
        View vi = convertView;

        AssetCreditViewHolder holder;

        final Credit credit = data.get(position);

        // Only a freshly inflated row needs its child views looked up; a recycled row carries its
        // holder in the tag that is set below.
        if (vi == null) {
            holder = new AssetCreditViewHolder();
            vi = inflater.inflate(R.layout.single_row_credits_list_view_layout, parent, false);
            holder.creditTextView = (TextView) vi.findViewById(R.id.row_credit_text_view);
            holder.creditThumb = (ImageView) vi.findViewById(R.id.asset_thumb);
        } else {
            holder = (AssetCreditViewHolder) convertView.getTag();
        }

        String creditText = credit.getText();
        if (HTMLDetector.isHtml(creditText)) {
            holder.creditTextView.setText(Html.fromHtml(creditText));
        } else {
            holder.creditTextView.setText(creditText);
        }

        // When the credit has neither a file path nor a type, the helper may set the type from the
        // credit's text as a side effect, and the row then shows the matching icon.
        AssetCreditsViewHelper assetDrawableHelper = new AssetCreditsViewHelper(context);
        assetDrawableHelper.setDrawable(credit, holder.creditThumb);
        vi.setTag(holder);

        return vi;
    }

    class AssetCreditViewHolder {
        TextView creditTextView;
        ImageView creditThumb;
    }
}
