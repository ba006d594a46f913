/*
 * Shows an asset's credits as an overlay. onCreate reads the list from the arguments. onCreateView
 * then shows a single credit in its own text-and-thumbnail container, or several credits in a
 * ListView backed by AssetCreditsAdapter. Tapping the translucent area around the content pops the
 * fragment back stack, and each resume posts a screen view event on the bus.
 */
package com.landeto.ePubReader.android.assetCredits.viewControllers;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.assetCredits.adapters.AssetCreditsAdapter;
import com.landeto.ePubReader.android.assetCredits.utils.AssetCreditsViewHelper;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.models.gson.Credit;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.HTMLDetector;

import java.util.ArrayList;

public class AssetCreditsViewFragment extends BaseSDKFragment {

    private ListView mListView;
    private LinearLayout singleCreditViewContainer;
    private TextView singleCreditTextView;
    private ImageView singleAssetThumb;

    /**
     * Read once from the arguments in onCreate; it is null if nothing was stored under the key.
     */
    private ArrayList<Credit> credits;

    /**
     * Key under which callers put the credits list, which must be Serializable, into the fragment
     * arguments.
     */
    public interface Args {
        String ASSET_CREDIT_FRAG_ARG_CREDIT_KEY = "arg_credits";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credits = (ArrayList<Credit>) getArguments().getSerializable(Args.ASSET_CREDIT_FRAG_ARG_CREDIT_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_asset_credits, container, false);
        RelativeLayout creditFooter = (RelativeLayout) view.findViewById(R.id.credit_footer);
        singleCreditViewContainer = (LinearLayout) view.findViewById(R.id.single_credit_container);
        singleCreditTextView = (TextView) view.findViewById(R.id.single_credit_text_view);
        singleAssetThumb = (ImageView) view.findViewById(R.id.asset_thumb);
        mListView = (ListView) view.findViewById(R.id.list_view_credits);
        // With a null or empty list neither branch runs, so the list and the single container keep
        // the visibility set in the layout.
        if (credits != null && !credits.isEmpty()) {
            // A lone credit gets the standalone layout but is rendered as a list row would be:
            // HTML when detected, plain text otherwise, with the thumbnail from the helper.
            if (credits.size() == 1) {
                mListView.setVisibility(View.GONE);
                singleCreditViewContainer.setVisibility(View.VISIBLE);
                String creditText = credits.get(0).getText();
                if (HTMLDetector.isHtml(creditText)) {
                    singleCreditTextView.setText(Html.fromHtml(creditText));
                } else {
                    singleCreditTextView.setText(creditText);
                }
                AssetCreditsViewHelper assetDrawableHelper = new AssetCreditsViewHelper(getContext());
                assetDrawableHelper.setDrawable(credits.get(0), singleAssetThumb);
            } else {
                singleCreditViewContainer.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // Rows are drawn without separators.
                mListView.setDivider(null);
                mListView.setAdapter(new AssetCreditsAdapter(credits, getContext()));
            }
        }

        LinearLayout transparentBlock = (LinearLayout) view.findViewById(R.id.transparent_block);
        // Alpha 150 on the 0 to 255 scale makes the backdrop about 59 percent opaque.
        transparentBlock.getBackground().setAlpha(150);
        transparentBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops immediately, so the fragment is gone before the click handler returns.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.ASSET_CREDITS));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
