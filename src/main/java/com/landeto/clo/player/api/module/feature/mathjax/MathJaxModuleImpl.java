/*
 * Forwards MathJax loading notifications from page JavaScript to the app as MathJaxLoadEvent posts
 * on the shared event bus. onMathJaxWillLoad posts LOADING and onMathJaxHasLoaded posts
 * LOAD_COMPLETE, each first switched onto the activity's UI thread because interface calls come
 * from a WebView background thread. The module registers on the bus when built and unregisters in
 * close.
 */
package com.landeto.clo.player.api.module.feature.mathjax;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.ConfigurationChangedEvent;
import com.landeto.otto.event.MathJaxLoadEvent;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaScript interface for MathJax, to get notified when MathJax is loading and when it's finished.
 */

public class MathJaxModuleImpl extends EPubModule implements IMathJax
{
    private final static Logger log = LoggerFactory.getLogger(MathJaxModuleImpl.class);

    public MathJaxModuleImpl(Activity context) throws IOException
    {
        super(context, "MathML");
        EventBus.getInstance().register(this);
    }

    public void close() {
        EventBus.getInstance().unregister(this);
        super.close();
    }

    @Subscribe
    public void onConfigurationChangedEvent (ConfigurationChangedEvent event) {
    }

    @Override
    @JavascriptInterface
    public void onMathJaxWillLoad() {
        log.debug("onMathJaxWillLoad() called");
        // Routing through runOnUiThread means subscribers receive the event on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new MathJaxLoadEvent(MathJaxLoadStatus.LOADING));
            }
        });
    }

    @Override
    @JavascriptInterface
    public void onMathJaxHasLoaded() {
        log.debug("onMathJaxHasLoaded() called");
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new MathJaxLoadEvent(MathJaxLoadStatus.LOAD_COMPLETE));
            }
        });
    }

}
