/*
 * Immutable top-left coordinate pair, the base of LocationRect, holding the JSON key names both
 * classes share.
 */
package com.landeto.clo.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OffsetLocation {

  public static final String TOP = "top";
  public static final String LEFT = "left";

  /** Top coordinate of rect */
  public final double top;

  /** Left-most coordinate of rect */
  public final double left;

  public OffsetLocation(final double top, final double left) {
    this.top = top;
    this.left = left;
  }

  /**
   * Throws JSONException when the text is not a JSON object or lacks a numeric top or left.
   */
  public static OffsetLocation beNotJson(String jsonString) throws JSONException {
    JSONObject obj = new JSONObject(jsonString);
    return new OffsetLocation(obj.getDouble(TOP), obj.getDouble(LEFT));
  }

}
