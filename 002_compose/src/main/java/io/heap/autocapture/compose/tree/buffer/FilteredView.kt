/*
 * Keeps a filtered copy of tree nodes and translates source-buffer indices and ranges into
 * positions within that copy. Nodes enter only through addAll, which drops those failing the
 * filter function. Lookups, neighbour navigation and invalidation all pass an incoming index
 * through the filter's locator function against filteredGapBuffer. An empty buffer short-circuits
 * each lookup to null, or to an empty array for ranges.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.get

/**
 * FilteredView
 *
 * FilteredView provides an encapsulated way of using a filter function to get a subset of
 * indexed tree nodes from an [IndexedTreeNodeGapBuffer]. But to be clear, the given [TreeNodeFilter] provided
 * in the constructor is only a record of the filter function. The calculated subset of indexed tree nodes
 * is stored in its own [FilteredGapBuffer].
 */
class FilteredView(
    private val treeNodeFilter: TreeNodeFilter,
) {

    /**
     * Every position produced by the locator function is relative to this buffer, not to the
     * source buffer.
     */
    val filteredGapBuffer = FilteredGapBuffer<IndexedTreeNode>()


    fun get(
        range: GapBuffer.IndexClosedRange,
    ) : Array<IndexedTreeNode> {
        // A range that contains no filtered nodes converts to null and yields an empty array.
        return convertRange(range)?.let { convertedRange ->
            filteredGapBuffer.get(convertedRange)
        } ?: emptyArray()
    }

    fun get(
        idx: GapBuffer.Index,
    ) : IndexedTreeNode? {
        if (filteredGapBuffer.numElements == 0)
            return null

        val index = treeNodeFilter.locatorFunction(filteredGapBuffer, idx)
        // A located position equal to numElements lies past the last filtered node, so there is
        // nothing to return.
        if (index.logicalIndex == filteredGapBuffer.numElements)
            return null
        return filteredGapBuffer[index]
    }

    fun nextElement(
        element : IndexedTreeNode,
    ) : IndexedTreeNode? {
        if (filteredGapBuffer.numElements == 0)
            return null

        val index = treeNodeFilter.locatorFunction(filteredGapBuffer, element.idx)
        if (index.logicalIndex == filteredGapBuffer.numElements)
            return null
        // If the located node is the element itself, step one past it, unless it is the last node;
        // otherwise the located node is returned as the successor.
        if (filteredGapBuffer[index] == element) {
            if (
                index.logicalIndex + 1 ==
                filteredGapBuffer.numElements
            )
                return null
            return filteredGapBuffer[
                index + 1
            ]
        } else {
            return filteredGapBuffer[index]
        }
    }

    fun prevElement(
        element : IndexedTreeNode,
    ) : IndexedTreeNode? {
        if (filteredGapBuffer.numElements == 0)
            return null

        val index = treeNodeFilter.locatorFunction(filteredGapBuffer, element.idx)
        // The predecessor sits one slot before the located position, so a located position of 0
        // means there is none.
        if (
            index.logicalIndex - 1 >= 0
        )
            return filteredGapBuffer[
                index - 1
            ]
        return null
    }

    fun invalidateRange(
        range: GapBuffer.IndexClosedRange,
        ) {
        // With an empty buffer the locator is skipped, and position 0 serves as the cursor
        // fallback.
        val fallbackCursorPosition = if (filteredGapBuffer.numElements != 0) {
            treeNodeFilter.locatorFunction(filteredGapBuffer, range.start)
        } else {
            GapBuffer.Index(filteredGapBuffer, 0)
        }

        filteredGapBuffer.invalidateNullableRange(convertRange(range), fallbackCursorPosition)
    }

    fun addAll(treeNodes: Array<IndexedTreeNode>) {
        val filtered = treeNodes.filter { treeNodeFilter.filterFunction(it) }.toTypedArray()
        filteredGapBuffer.addAll(filtered)
    }


    private fun convertRange(
        indexedGapBufferRange: GapBuffer.IndexClosedRange,
    ) : GapBuffer.IndexClosedRange? {
        if (filteredGapBuffer.numElements == 0)
            return null

        val convertedStartIndex = treeNodeFilter.locatorFunction(filteredGapBuffer, indexedGapBufferRange.start)
        // The end is mapped from one past endInclusive, so it acts as an exclusive bound. If start
        // and end map to the same position, for example both to 3, no filtered node lies in the
        // range and null is returned.
        val convertedEndExclusive = treeNodeFilter.locatorFunction(filteredGapBuffer, indexedGapBufferRange.endInclusive + 1)

        return if (convertedStartIndex != convertedEndExclusive) {
            GapBuffer.IndexClosedRange(convertedStartIndex, convertedEndExclusive - 1, filteredGapBuffer)
        } else null
    }
}
