/*
 * Concrete indexed gap buffer that holds nodes kept by a filter.
 */
package io.heap.autocapture.compose.tree.buffer

class FilteredGapBuffer<T: Indexed<T>> (
    capacityFloor: Int = GapBuffer.DEFAULT_CAPACITY,
) : AbstractIndexedTreeNodeGapBuffer<T>(capacityFloor)
