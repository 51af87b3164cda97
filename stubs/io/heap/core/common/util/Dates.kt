/*
 * Stand-in for the core SDK's date helpers (io.heap.core.common.util), which are the maker's and
 * can't be had here.
 */
package io.heap.core.common.util

import java.util.Date

fun addMillisTo(date: Date, millis: Long): Date = Date(date.time + millis)
