/*
 * Supplies a locator shared by tree-node filters: a binary search over a filtered buffer whose
 * entries are ordered by the raw index each node carries. It returns the logical position of the
 * first entry at or after a requested raw index. Concrete subclasses only add the predicate.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode

abstract class IndexedTreeNodeFilter : TreeNodeFilter() {
    /**
     * A location function used to find the logical index of an
     * [IndexedTreeNode] given its raw [GapBuffer.Index] in a [FilteredGapBuffer].
     *
     * Note that the logic of this function _assumes_ a few things about the nature of location in
     * [IndexedTreeNodeFilter] instances:
     * 1.   An individual [FilteredGapBuffer] is sorted by raw index so that
     *      traversal via logical index and index matches.
     * 2.   Callers will never request a non-existent [GapBuffer.Index].
     *
     * It's unsafe to rely on these assumptions when building a filter and locator;
     * these assumptions are only safe to make when building a [FilteredGapBuffer]
     * to be used internally as a part of instrumentation.
     */
    override val locatorFunction: (FilteredGapBuffer<IndexedTreeNode>, GapBuffer.Index) -> GapBuffer.Index = fun(
        filteredGapBuffer: FilteredGapBuffer<IndexedTreeNode>,
        unconvertedIndex: GapBuffer.Index
    ): GapBuffer.Index {

        // An empty filter has no entries to locate against
        check(filteredGapBuffer.numElements != 0) {
            "Illegal attempt to apply location function on empty filtered gap buffer."
        }

        // Examine the head and tail elements as edge cases, then search between them.
        var lowerBound = GapBuffer.Index.fromLogicalIndex(filteredGapBuffer, 0)
        // The tail sits at logical position numElements - 1, so with a single element the head and
        // tail are the same entry.
        var upperBound = GapBuffer.Index.fromLogicalIndex(
            filteredGapBuffer, filteredGapBuffer.numElements - 1)

        val lowerBoundNode = filteredGapBuffer[lowerBound]
        // Early exit if head index is not smaller than the requested index
        if (lowerBoundNode.idx >= unconvertedIndex) {
            return lowerBound
        }

        val upperBoundNode = filteredGapBuffer[upperBound]
        // Early exit if tail index is smaller than the requested index
        if (upperBoundNode.idx < unconvertedIndex) {
            // The requested index lies past every entry, so the answer is one past the tail: with
            // raw entries 2, 5, 9, 14, a request for 20 gives logical position 4.
            return upperBound.plus(1)
        }

        // Perform a binary search of the filter to find the lowest index greater than or equal to
        // the requested index.

        // As a loop invariant, lowerBound points below and upperBound points at or above the
        // requested index, so the algorithm will terminate with upperBound pointing to the
        // smallest index greater than or equal to unconvertedIndex
        while (lowerBound < upperBound.minus(1)) { // adjusted upperbound for exclusive iterator definition
            // This takes the midpoint of the logical positions, rounded down. With raw entries 2,
            // 5, 9, 14 and a request for 9, bounds 0 and 3 give middle 1, where raw 5 < 9 moves
            // lower to 1. Middle 2 then holds raw 9, so upper moves to 2, and the loop stops once
            // the bounds are adjacent.
            val middleIdx = GapBuffer.Index.fromLogicalIndex(filteredGapBuffer,
                (lowerBound.logicalIndex + upperBound.logicalIndex) / 2)
            val middleValue = filteredGapBuffer[middleIdx]
            if (middleValue.idx < unconvertedIndex) {
                lowerBound = middleIdx
            } else {
                upperBound = middleIdx
            }
        }
        // An exact match returns its own position; otherwise this is the position of the next
        // larger entry.
        return upperBound
    }
}
