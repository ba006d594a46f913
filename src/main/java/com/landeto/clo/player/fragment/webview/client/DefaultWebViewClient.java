package com.landeto.clo.player.fragment.webview.client;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Toast;

import com.brianjmelton.wvinjector.WebViewInjectorClient;
import com.landeto.clo.R;
import com.landeto.clo.utils.FileUtils;
import com.landeto.otto.EventBus;
import com.landeto.otto.event.LoadExternalUrlEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWebViewClient extends WebViewInjectorClient {

  private static final boolean SHOULD_DELEGATE_LOAD_EVENTS = false;

  private final Logger log = LoggerFactory.getLogger(DefaultWebViewClient.class);
  private final Activity activityContext;

  public DefaultWebViewClient(final Activity activityContext) {
    super();
    this.activityContext = activityContext;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view,
                                          final String url) {

    // Starts true so the WebView itself never loads a missing local page or an external URL.
    boolean handled = true;

    // (If local reference check it exists!)
    if (urlIsLocal(url) && !FileUtils.exists(url)) {
      alertLocal404(url);
    } else if (urlIsLocal(url)) {
      handled = super.shouldOverrideUrlLoading(view, url);
    } else {
      EventBus.getInstance().post(new LoadExternalUrlEvent(url));
    }

    return handled;
  }

  private void alertLocal404(final String url) {
    Toast.makeText(activityContext, R.string.alert_open_fail_msg, Toast.LENGTH_LONG).show();
    log.error("{} does not exist", url);
  }

  private boolean urlIsLocal(final String url) {
    return url.startsWith("file://");
  }

}
