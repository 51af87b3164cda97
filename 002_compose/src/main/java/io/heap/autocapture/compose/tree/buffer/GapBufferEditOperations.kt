/*
 * Sends tree-node edits to the unfiltered buffer and to every registered filtered view. Adds reach
 * the buffer first, then the views in registration order. Invalidations go to the views first, so
 * they read the range while its indices still match the buffer's gap.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode

class GapBufferEditOperations(
  private val unfilteredGapBuffer: GapBuffer<IndexedTreeNode>
) {
  private val filteredViews = mutableListOf<FilteredView>()

  fun registerFilteredView(filteredView: FilteredView) {
    filteredViews.add(filteredView)
  }

  fun addAll(treeNodes: Array<IndexedTreeNode>) {
    unfilteredGapBuffer.addAll(treeNodes)

    filteredViews.forEach {
      it.addAll(treeNodes)
    }
  }

  fun invalidateRange(range: GapBuffer.IndexClosedRange) {
    filteredViews.forEach {
      it.invalidateRange(range)
    }

    unfilteredGapBuffer.invalidateRange(range)
  }
}
