package com.landeto.clo.utils;

/**
 * Activities can pass the back-button event to a fragment or view that implements this before
 * handling it themselves.
 */
public interface BackButtonEnabled {

  /**
   * purpose:
   * <p/>
   * Delegate back-button event to object implementing this interface.
   *
   * @return true if the event was handled; otherwise false
   */
  boolean onBackPressed();

}
