/*
 * Base gap buffer whose elements must implement Indexed over themselves.
 */
package io.heap.autocapture.compose.tree.buffer

abstract class AbstractIndexedTreeNodeGapBuffer<T: Indexed<T>> (
    capacityFloor: Int = GapBuffer.DEFAULT_CAPACITY,
) : GapBuffer<T>(capacityFloor)
