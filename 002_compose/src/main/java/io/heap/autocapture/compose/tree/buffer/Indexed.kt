/*
 * Lets an element hold its buffer Index, either set outright or shifted by a delta.
 */
package io.heap.autocapture.compose.tree.buffer

interface Indexed<T> {
    fun updateIndex(index: GapBuffer.Index)
    fun incrementByDelta(delta: Int)
}
