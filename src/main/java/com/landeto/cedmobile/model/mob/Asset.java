/*
 * Marker interface for assets that adds no methods and only makes implementers Serializable.
 */
package com.landeto.cedmobile.model.mob;

import java.io.Serializable;

public interface Asset extends Serializable {
}
