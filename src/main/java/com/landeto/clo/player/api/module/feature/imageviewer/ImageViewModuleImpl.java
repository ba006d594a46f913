/*
 * Turns a JavaScript request to view an image full screen into an ImageClickEvent on the shared
 * event bus. The constructor registers the module on the bus and close unregisters it, so close
 * ends that registration.
 */
package com.landeto.clo.player.api.module.feature.imageviewer;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ImageClickEvent;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewModuleImpl extends EPubModule implements IImageViewer
{
    private final static Logger log = LoggerFactory.getLogger(ImageViewModuleImpl.class);

    private static final String JS_INTERFACE_NAME = "ImageUI";

    public ImageViewModuleImpl(Activity context) throws IOException
    {
        super(context, JS_INTERFACE_NAME);

        EventBus.getInstance().register(this);
        log.info("ImageViewModuleImpl(context={})", context);
    }

    public void close() {
        EventBus.getInstance().unregister(this);
        super.close();
    }

    @JavascriptInterface
    public void showImageFullScreen(final String src) {
        // An empty src is dropped; otherwise the post goes through the web view's queue because
        // JavaScript interface calls arrive on a WebView background thread.
        if (src.length() > 0)
            // This will automatically post the event on the UI thread, which is what we need for that.
            dataSource.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().post(new ImageClickEvent(src));
                }
            });
    }


    @Override
    public boolean onBackPressed ()
    {
        // Never consumes a back press.
        return false;
    }

}
