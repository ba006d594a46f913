/*
 * Decides whether a course has any book assets for a chosen audience and group code. The public
 * check picks STUDENTS or TEACHERS from the book's edition type. It tries group code A only when
 * an activity is given and it is a tablet, and it falls back to group code E; the private overload
 * does the matching.
 */
package com.landeto.cedmobile.controller.util

import android.app.Activity

import com.landeto.cedmobile.model.mob.CEPBookVO
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO

class CourseUtils
{
    companion object
    {
        // Example: a STUDENT edition on a tablet with only E-group student assets fails the A
        // check and then returns true from the E check, while a null activity goes straight to E.
        @JvmStatic
        fun hasBooks(course: CEPBookVO, activity: Activity?): Boolean {
            //for books
            if (activity != null && DisplayUtil.isTablet(activity)) {
                if (course.getiAtlasBook().bookEditionType == "STUDENT") {
                    if (hasBooks(course, "STUDENTS", "A").isNotEmpty()) {
                        return true
                    }
                } else {
                    if (hasBooks(course, "TEACHERS", "A").isNotEmpty()) {
                        return true
                    }
                }
            }

            //for books
            if (course.getiAtlasBook().bookEditionType == "STUDENT") {
                return hasBooks(course, "STUDENTS", "E").isNotEmpty()
            }

            return hasBooks(course, "TEACHERS", "E").isNotEmpty()
        }

        @JvmStatic
        private fun hasBooks(course: CEPBookVO, targetAudience: String, assetGroupCode: String): List<AssetVO>
        {
            // Collects every asset whose audience and group code both match; callers only test the
            // result for emptiness.
            val books: ArrayList<AssetVO> = arrayListOf<AssetVO>()

            for ( x in course.getiAtlasBook().bookAssets)
            {
                if (x.assetTargetAudience == targetAudience && x.assetGroupCode == assetGroupCode)
                {
                    books.add(x)
                }
            }

            return books
        }
    }
}
