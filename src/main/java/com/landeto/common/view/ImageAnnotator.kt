/*
 * Declares a parcelable hook that turns a bitmap and optional info into a bitmap, possibly null.
 */
package com.landeto.common.view

import android.graphics.Bitmap
import android.os.Parcelable

interface ImageAnnotator : Parcelable {

    fun annotateImage(image: Bitmap, annotationInfo: Parcelable?): Bitmap?

}
