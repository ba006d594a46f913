/*
 * Shows a download prompt for one data source of the open book; once that source finishes
 * downloading, it moves the reader to the stored CFI and closes the host activity. onCreate looks
 * up the data source by index. onCreateView registers the fragment as a transaction-state listener
 * and wires the footer and backdrop taps, and onDestroyView unregisters it. In between, the data
 * source drives the UI through onTransactionInProgress, onTransactionFinished and
 * onTransactionCancelled, which toggle the icon, the progress ring and the title.
 */
package com.landeto.ePubReader.android.downloadLink.viewControllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.downloadLink.utils.DataSourceDownloadClickListener;
import com.landeto.ePubReader.android.events.LinkDownloadCompletedWithFragOpenEvent;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class DownloadLinkFragment extends BaseSDKFragment implements TransactionStateUIListener {

    /**
     * Read from the arguments only when the download finishes; 0 means there is no position to
     * jump to.
     */
    private long cfiRef;
    private DataSourceContainer mDataSource;
    private BaseSDKActivity mActivity;
    private View rootView;
    private String resolvedUrl;
    /**
     * Both flags are set through setters by createDownloadLinkFrag and are not stored in the
     * arguments Bundle, so a fragment the system re-creates from its arguments starts with both
     * false.
     */
    private boolean isLaunchingSKDWithCFI;
    private boolean autoStartDownload;

    public interface ARGS {
        String DATA_SOURCE_INDEX_KEY = "data_source_index_key";
        String CFI_REF_KEY = "cfi_ref_key";
        String RESOLVED_URL_KEY = "resolved_url_key";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dataSourceIndex = getArguments().getInt(ARGS.DATA_SOURCE_INDEX_KEY);
        mDataSource = ReaderCore.getInstance().getBook().getDataSrc(dataSourceIndex);
        // createDownloadLinkFrag puts nothing under RESOLVED_URL_KEY, so fragments built by it get
        // null here until onTransactionFinished assigns the field.
        resolvedUrl = getArguments().getString(ARGS.RESOLVED_URL_KEY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseSDKActivity; any other Context fails this cast with
        // ClassCastException.
        mActivity = (BaseSDKActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_download_while_reading, container, false);
        RelativeLayout parentLayout = rootView.findViewById(R.id.download_footer);
        // The footer tap starts expandEpub while the source is NOT_STARTED and cancels the
        // download while it is PROCESSING; other states do nothing.
        parentLayout.setOnClickListener(new DataSourceDownloadClickListener(mDataSource));
        if (mDataSource != null) {
            // Registers this fragment on the data source for progress, finish and cancel
            // callbacks; onDestroyView removes it.
            mDataSource.getTransactionStateUIListeners().add(this);
        }
        // transparent view
        View transparentBlock = rootView.findViewById(R.id.transparent_block);
        // Alpha runs from 0 to 255, so 100 leaves the backdrop about 39% opaque; tapping it closes
        // the whole activity.
        transparentBlock.getBackground().setAlpha(100);
        transparentBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });// end transparent view
        TextView dataSrcTitle = rootView.findViewById(R.id.download_link_frag_chapter_title);
        // When the flag is true, the title is the generic download-this-chapter string; otherwise
        // it is the data source's own title.
        dataSrcTitle.setText(isLaunchingSKDWithCFI() ? getString(R.string.download_this_chapter) : mDataSource.getDataSrcTitle());
        dataSrcTitle.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Auto Kick off download
        if (mDataSource != null && isAutoStartDownload()) {
            // Runs after onCreateView has registered this fragment as a listener, so progress
            // callbacks from the auto-started download reach it.
            mDataSource.expandEpub();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, including a return from the background, not only on first
        // display.
        BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.LINK_DOWNLOAD));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removing the listener here stops the data source from calling back into a fragment whose
        // view has been torn down.
        if (mDataSource != null) {
            mDataSource.getTransactionStateUIListeners().remove(this);
        }
        super.onDestroyView();
    }

    public static DownloadLinkFragment createDownloadLinkFrag(int dataSrcIndex, long cfiRef, Context context,
                                                              boolean isLaunchingWithCFI, boolean autoStartDownload) {
        // Index and CFI go into the arguments Bundle, which Android keeps when it re-creates the
        // fragment; the two flags are kept only in plain fields.
        DownloadLinkFragment downloadLinkFragment = new DownloadLinkFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS.DATA_SOURCE_INDEX_KEY, dataSrcIndex);
        args.putLong(ARGS.CFI_REF_KEY, cfiRef);
        downloadLinkFragment.setArguments(args);
        downloadLinkFragment.setLaunchingSKDWithCFI(isLaunchingWithCFI);
        downloadLinkFragment.setAutoStartDownload(autoStartDownload);
        return downloadLinkFragment;
    }

    @Override
    public void onTransactionInProgress(DataSourceContainer dataSrc) {
        // Progress is drawn only while the view exists and is visible; otherwise the update is
        // dropped, and the next callback draws the then-current value.
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ImageView downloadIcon = (ImageView) this.rootView.findViewById(R.id.download_icon);
            RelativeLayout progressBarContainer = (RelativeLayout) this.rootView.findViewById(R.id.sdk_download_progress_bar_container);
            CircularProgressBar circularProgressBar = (CircularProgressBar) this.rootView.findViewById(R.id.progress_bar);

            progressBarContainer.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.INVISIBLE);
            circularProgressBar.setProgress(dataSrc.getTransactionProgress());
        }

    }

    @Override
    public void onTransactionFinished(DataSourceContainer dataSrc) {
        System.out.println("DownloadLinkFragment.onTransactionFinished()");
        // Taken from the arguments at this point, not when the fragment was created.
        cfiRef = getArguments().getLong(ARGS.CFI_REF_KEY);
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ImageView downloadIcon = (ImageView) this.rootView.findViewById(R.id.download_icon);
            RelativeLayout progressBarContainer = (RelativeLayout) this.rootView.findViewById(R.id.sdk_download_progress_bar_container);
            RelativeLayout downloadFooter = (RelativeLayout) this.rootView.findViewById(R.id.download_footer);
            TextView titleTextView = (TextView) this.rootView.findViewById(R.id.download_link_frag_chapter_title);

            downloadIcon.setVisibility(View.INVISIBLE);
            progressBarContainer.setVisibility(View.INVISIBLE);
            titleTextView.setVisibility(View.INVISIBLE);
            if (getContext() != null) {
                downloadFooter.setBackgroundColor(ContextCompat .getColor(getContext(), R.color.ReaderSecondaryColor));
            }

            // This return is reached only when the root view is present and visible; with a null
            // or hidden root view, a 0 CFI continues to the check below.
            if (cfiRef == 0) {
                return;
            }

        }
        // Jumps only while the fragment is shown and the activity is not already closing. The
        // status from setCFI is ignored here, and the href read afterwards is whatever the
        // navigation helper then holds.
        if (isVisible() && !mActivity.isFinishing()) {
            EpubNavigationHelper.setCFI(new CFI(cfiRef));
            resolvedUrl = EpubNavigationHelper.getInstance().getCurrentRelativeHref();
            BusProvider.post(new LinkDownloadCompletedWithFragOpenEvent(resolvedUrl));
            mActivity.finish();
        }
    }

    @Override
    public void onTransactionCancelled(DataSourceContainer dataSrc) {
        // Restores the pre-download look, with the title and icon visible and the progress ring
        // hidden, which reverses what onTransactionInProgress set.
        ImageView downloadIcon = (ImageView) rootView.findViewById(R.id.download_icon);
        RelativeLayout progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.sdk_download_progress_bar_container);
        TextView dataSrcTitle = rootView.findViewById(R.id.download_link_frag_chapter_title);
        dataSrcTitle.setVisibility(View.VISIBLE);
        progressBarContainer.setVisibility(View.INVISIBLE);
        downloadIcon.setVisibility(View.VISIBLE);
    }

    public boolean isLaunchingSKDWithCFI() {
        return isLaunchingSKDWithCFI;
    }

    public void setLaunchingSKDWithCFI(boolean launchingSKDWithCFI) {
        isLaunchingSKDWithCFI = launchingSKDWithCFI;
    }

    public boolean isAutoStartDownload() {
        return autoStartDownload;
    }

    public void setAutoStartDownload(boolean autoStartDownload) {
        this.autoStartDownload = autoStartDownload;
    }

}
