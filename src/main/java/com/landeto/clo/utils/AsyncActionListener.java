/*
 * Callback pair for background work: one method takes the result, the other the failure.
 */
package com.landeto.clo.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface AsyncActionListener<T> {

  static final Logger log = LoggerFactory.getLogger(AsyncActionListener.class);

  void onAsyncActionCompleted(T result);
  void onAsyncActionFailed(Exception e);

}
