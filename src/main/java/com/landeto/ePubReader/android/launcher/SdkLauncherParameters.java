/*
 * Abstract description of a reader launch: accessors for six settings and a Builder to assemble
 * them, with AutoValue_SdkLauncherParameters implementing both.
 */
package com.landeto.ePubReader.android.launcher;

import android.content.Context;

import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.RendererViewBottomToolbarFactory;

public abstract class SdkLauncherParameters {
    public abstract Context context();
    public abstract Book book();
    /**
     * May be null or empty, in which case the launcher sets no launch CFI.
     */
    public abstract String launchCFI();
    public abstract String flavor();
    public abstract AnnotationsDataMgr dataMgr();
    public abstract RendererViewBottomToolbarFactory bottomToolbarFactory();

    /**
     * Each call returns a new Builder; context, book and flavor must be set before build, or build
     * throws IllegalStateException.
     */
    public static Builder builder() {
        return new AutoValue_SdkLauncherParameters.Builder();
    }

    abstract public static class Builder {
        public abstract Builder setContext(Context val);
        public abstract Builder setBook(Book val);
        public abstract Builder setLaunchCFI(String val);
        public abstract Builder setFlavor(String val);
        public abstract Builder setDataMgr(AnnotationsDataMgr val);
        public abstract Builder setBottomToolbarFactory(RendererViewBottomToolbarFactory val);
        public abstract SdkLauncherParameters build();
    }
}
