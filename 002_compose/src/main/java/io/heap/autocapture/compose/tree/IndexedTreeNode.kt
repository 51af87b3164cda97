/*
 * Gives tree nodes a position in a gap buffer. Each node holds an index object and exposes the
 * closed range of slots it spans, and the buffer can move or shift that position. Subclasses
 * supply a short debug string.
 */
package io.heap.autocapture.compose.tree

import io.heap.autocapture.compose.tree.buffer.GapBuffer
import io.heap.autocapture.compose.tree.buffer.Indexed
import io.heap.autocapture.compose.tree.interfaces.TreeNode

abstract class IndexedTreeNode(
    override var parent: TreeNode?,
    override var size: Int
) : Indexed<IndexedTreeNode>, TreeNode {
    /**
     * Must be set through updateIndex before range or incrementByDelta is used. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var idx: GapBuffer.Index

    /**
     * Ends at idx plus size minus one, so a node of size 3 spans idx and the two positions after
     * it.
     */
    val range: GapBuffer.IndexClosedRange
        get() = idx.rangeTo(idx + size - 1)

    fun isIndexInitialized() = ::idx.isInitialized

    override fun updateIndex(index: GapBuffer.Index) {
        // The first time this is called the idx will be created. After that,
        // only idx's absoluteIndex is updated
        if (isIndexInitialized()) {
            idx.absoluteIndex = index.absoluteIndex
        } else {
            idx = index
        }
    }

    // Shifts idx's absoluteIndex by delta
    override fun incrementByDelta(delta: Int) {
        idx.absoluteIndex += delta
    }

    abstract fun toTruncatedString(): String
}
