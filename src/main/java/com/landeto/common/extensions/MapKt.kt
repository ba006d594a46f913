/*
 * Linear searches that return the first map entry or collection element, in iteration order, that
 * matches the predicate, or null if none does.
 */
package com.landeto.common.extensions

fun <KeyType, ValueType> Map<KeyType, ValueType>.findFirst(
    where: (Map.Entry<KeyType, ValueType>) -> Boolean
) = this.entries.findFirst { where(it) }

fun <T> Collection<T>.findFirst(where: (T) -> Boolean): T? {
    for (element in this) {
        if (where(element)) {
            return element
        }
    }

    return null
}
