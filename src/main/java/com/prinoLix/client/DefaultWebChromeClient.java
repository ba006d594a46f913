/*
 * Provides a WebChromeClient subclass that overrides nothing, so every callback keeps the
 * platform's default behaviour.
 */
package com.prinoLix.client;

import android.webkit.WebChromeClient;

public class DefaultWebChromeClient extends WebChromeClient {
}
