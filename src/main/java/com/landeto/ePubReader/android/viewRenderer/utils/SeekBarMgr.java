package com.landeto.ePubReader.android.viewRenderer.utils;

import android.util.Log;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.DataSourceContainer;

import java.util.List;

public class SeekBarMgr {
    private static float MAX_PROGRESS_VAL = 100;
    private static float MIN_PROGRESS_VAL = 0;

    private DataSourceContainer dataSource;
    
    public DataSourceContainer getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceContainer aDataSource) {
        this.dataSource = aDataSource;
    }

    /**
     * Finds the data source matching the given seek bar progress and makes it the current one
     * @param progress seek bar progress between 0 and 100
     * @return the matching data source
     */
    public DataSourceContainer computeDataSrc(int progress) {
        // Maps progress 0 to 100 onto data source indexes 0 to size-1.
        List<DataSourceContainer> listDataSrc = ReaderCore.getInstance().getBook().getDataSources();

        int size = listDataSrc.size();

        if (size >= 0) {
            // With one source size becomes 0 and step is Infinity, so index 0 is always chosen;
            // with none size is -1 and the index clamps to -1.
            size--;
            float step = MAX_PROGRESS_VAL / size;
            // E.g. 5 sources: step 25, progress 30 gives ceil(1.2) = 2.
            int srcIndex = (progress * 1.0 < step) ? 0
                : (int) Math.ceil(progress * 1.0 / step);

            // just in case we exceed the limit because
            // of the rounding up with Math.ceil
            srcIndex = Math.min(srcIndex, size);

            dataSource = ReaderCore.getInstance().getBook().getDataSrc(srcIndex);
            return dataSource;
        }

        return null;
    }
    
    /**
     * @return current datasrc as percentage of 100
     */
    public int calculateProgress() {
        int progress = 0;

        if (ReaderCore.getInstance().getBook().getCurrentDataSource() != null) {
            int currentSourceIndex = ReaderCore.getInstance().getBook().getCurrentDataSource().getPackageIndex();
            int size = ReaderCore.getInstance().getBook().getDataSources().size() - 1;

            // We have a single source
            if (size <= 0) {
                progress = (int) MIN_PROGRESS_VAL;
            }
            // Check if our current source index is last one
            else if (currentSourceIndex == size) {
                progress = (int) MAX_PROGRESS_VAL;
            } else {
                // E.g. 5 sources: index 2 gives 2 * 25 = 50.
                float step = MAX_PROGRESS_VAL / size;
                float tempProgress = currentSourceIndex * step;
                Log.d("@@@@", "returning" + " " + currentSourceIndex + " * " + step + " = " + tempProgress 
                		+ " rounded " + (int) Math.ceil(tempProgress)) ;
                return (int) Math.ceil((double) tempProgress);
                
            }
        }
        return progress;
    }
}
