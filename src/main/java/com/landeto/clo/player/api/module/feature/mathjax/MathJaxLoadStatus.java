package com.landeto.clo.player.api.module.feature.mathjax;

/**
 * Used to send a MathJax loading status back through the event bus.
 */

public enum MathJaxLoadStatus
{
    /**
     * LOADING is sent when MathJax starts and LOAD_COMPLETE when it finishes.
     */
    LOADING,
    LOAD_COMPLETE
}
