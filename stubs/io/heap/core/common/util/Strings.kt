/*
 * Stand-in for the core SDK's string helpers (io.heap.core.common.util), which are the maker's and
 * can't be had here.
 */
package io.heap.core.common.util

/**
 * Cuts the string to at most [maxLength] UTF-16 units, never inside a surrogate pair; the Boolean
 * says whether it was cut.
 */
fun String.heapTruncateUtf16Length(maxLength: Int): Pair<String, Boolean> {
    if (length <= maxLength) return this to false
    val end = if (maxLength > 0 && Character.isHighSurrogate(this[maxLength - 1])) maxLength - 1 else maxLength
    return substring(0, end) to true
}
