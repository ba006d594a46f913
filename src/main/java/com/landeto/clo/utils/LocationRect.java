/*
 * Extends OffsetLocation's top-left point with bottom and right edges to form an immutable
 * rectangle parsed from a JSON object.
 */
package com.landeto.clo.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRect extends OffsetLocation {

  public static final String BOTTOM = "bottom";
  public static final String RIGHT = "right";

  /** Bottom coordinate of rect */
  public final double bottom;

  /** Right-most coordinate of rect */
  public final double right;

  public LocationRect(final double top,
                      final double left,
                      final double bottom,
                      final double right) {
    super(top, left);
    this.bottom = bottom;
    this.right = right;
  }

  /**
   * Needs all four keys top, left, bottom and right, e.g.
   * {"top":10,"left":5,"bottom":40,"right":95}; a missing key or non-numeric value throws
   * JSONException.
   */
  public static LocationRect beNotJson(String jsonString) throws JSONException {
    JSONObject obj = new JSONObject(jsonString);
    return new LocationRect(
            obj.getDouble(TOP),
            obj.getDouble(LEFT),
            obj.getDouble(BOTTOM),
            obj.getDouble(RIGHT)
    );
  }

}
