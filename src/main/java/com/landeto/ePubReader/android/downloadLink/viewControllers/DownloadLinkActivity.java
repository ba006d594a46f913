package com.landeto.ePubReader.android.downloadLink.viewControllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.downloadLink.dtoModels.DownloadRequest;
import com.landeto.ePubReader.android.internal.ReaderCore;

/**
 * Hosts DownloadLinkFragment and forwards the four Intent extras to it unchanged.
 */
public class DownloadLinkActivity extends BaseSDKActivity {

    /**
     * These keys must match between createDownloadLinkIntent and parseIntentAndLaunchFragment.
     */
    class IntentArgs { // InnerClass to hold references to Extra Data
        static final String ARG_DATA_SRC_INDEX = "arg_data_src_index";
        static final String ARG_CFI_REF = "arg_cfi_ref";
        static final String ARG_IS_LAUNCHING_WITH_CFI = "arg_is_launching_with_cfi";
        static final String ARG_IS_AUTO_START_DOWNLOAD = "arg_is_auto_start_download";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_link);
        setTitle("");
        parseIntentAndLaunchFragment();
    }

    private void parseIntentAndLaunchFragment() {
        // Missing extras default to index 0, reference 0 and both flags false, so a bare Intent
        // opens the first data source.
        int dataSrcIndex = getIntent().getIntExtra(IntentArgs.ARG_DATA_SRC_INDEX, 0);
        long cfiRef = getIntent().getLongExtra(IntentArgs.ARG_CFI_REF, 0);
        boolean isLaunchingWithCFI = getIntent().getBooleanExtra(IntentArgs.ARG_IS_LAUNCHING_WITH_CFI, false);
        boolean isAutoStartDownload = getIntent().getBooleanExtra(IntentArgs.ARG_IS_AUTO_START_DOWNLOAD, false);
        DownloadLinkFragment downloadEpubFrag = DownloadLinkFragment.createDownloadLinkFrag(dataSrcIndex, cfiRef, this,
                isLaunchingWithCFI, isAutoStartDownload);
        addFragment(downloadEpubFrag);
    }

    /**
     * This static method will provide a way to bundle up the Intent to create the DownloadLinkActivity.
     *
     * @param context     The given context provided; the Intent itself is built with ReaderCore's application context
     * @param downloadRequest The DTO that holds the relevant information to create a Intent
     * @return An Intent that can be used by the caller to launch the DownloadLinkActivity
     */
    public static Intent createDownloadLinkIntent(Context context, DownloadRequest downloadRequest) {
        // Built on the application context, so the context argument is not used; the caller's
        // startActivity decides the task.
        Intent intent = new Intent(ReaderCore.getInstance().getApplicationContext(), DownloadLinkActivity.class);
        intent.putExtra(IntentArgs.ARG_DATA_SRC_INDEX, downloadRequest.getDataSrcIndex());
        intent.putExtra(IntentArgs.ARG_CFI_REF, downloadRequest.getCfiRef());
        intent.putExtra(IntentArgs.ARG_IS_LAUNCHING_WITH_CFI, downloadRequest.isLaunchingSDKWithCFI());
        intent.putExtra(IntentArgs.ARG_IS_AUTO_START_DOWNLOAD, downloadRequest.isAutoStartDownload());
        return intent;
    }
}
