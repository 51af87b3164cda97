/*
 * Stand-in for the core SDK's exception type (io.heap.core.common.bail), which is the maker's and
 * can't be had here.
 */
package io.heap.core.common.bail

class HeapException(message: String) : Exception(message)
