/*
 * Defines what a FilteredGapBuffer needs from a filter: a predicate choosing which
 * IndexedTreeNodes belong, and a locator that turns a raw buffer index into a position among the
 * filtered entries.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode

/**
 * Both members are function-typed properties, so subclasses supply them as lambdas or anonymous
 * functions rather than overriding methods.
 */
abstract class TreeNodeFilter {
    /**
     * A function that accepts an [IndexedTreeNode] and returns true if it matches the
     * filter criteria. Implementers should take care that this does not compute values dynamically
     * on insertion or deletion to avoid unintentional mutation concerns.
     */
    abstract val filterFunction: (IndexedTreeNode) -> Boolean

    /**
     * A function that accepts a [FilteredGapBuffer] that uses the current [TreeNodeFilter],
     * and an unconverted [GapBuffer.Index] and returns that index after applying the filter
     * traversal defined by this class.
     */
    abstract val locatorFunction: (FilteredGapBuffer<IndexedTreeNode>,
                                   GapBuffer.Index) -> GapBuffer.Index
}
