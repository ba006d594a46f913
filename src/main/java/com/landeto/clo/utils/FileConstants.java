/*
 * Holds a file URL pointing at the app's raw container.html resource.
 */
package com.landeto.clo.utils;

public class FileConstants {

  // (Content URL's)
  public static final String CONTAINER_HTML = "file:///android_res/raw/container.html";

}
