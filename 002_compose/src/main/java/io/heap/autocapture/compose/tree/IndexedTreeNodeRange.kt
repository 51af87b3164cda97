/*
 * Reads the tree nodes in a range of a gap buffer. getRange copies into an Object[], so the nodes
 * are moved into an array of their own type for the callers that index and append to it.
 */
package io.heap.autocapture.compose.tree

import io.heap.autocapture.compose.tree.buffer.GapBuffer

fun GapBuffer<IndexedTreeNode>.get(range: GapBuffer.IndexClosedRange): Array<IndexedTreeNode> =
    getRange(range).map { it as IndexedTreeNode }.toTypedArray()
