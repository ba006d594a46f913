/*
 * Replaces the first element equal to oldValue at the same index; a list without it is left
 * unchanged.
 */
package com.landeto.cedmobile.controller.util;

import java.util.List;

public class ListUtil {

    private ListUtil() {}

    public static <T> void replaceObjectInList(T oldValue, T replacement, List<T> list) {

        int indexOfOldValue = list.indexOf(oldValue);

        if (indexOfOldValue != -1) {
            list.remove(indexOfOldValue);
            list.add(indexOfOldValue, replacement);
        }

    }
}
