/*
 * Keeps each element's stored Index in step with the buffer. Every set, including the shifts
 * moveCursor performs, records the new slot. Bulk inserts give each element idx plus its offset,
 * and a resize shifts the stored indices of elements after the gap.
 */
package io.heap.autocapture.compose.tree.buffer

/**
 * Extends [GapBuffer] to implement operations with additional logic: to bookkeep each element's index in the buffer.
 * Elements of this buffer must be [Indexed].
 */
internal class IndexedGapBuffer<T : Indexed<T>>(capacityFloor: Int = GapBuffer.DEFAULT_CAPACITY) :
  AbstractIndexedTreeNodeGapBuffer<T>(capacityFloor) {

  override fun set(idx: Index, updated: T) {
    super.set(idx, updated)
    updated.updateIndex(idx)
  }

  override fun addAll(idx: Index, elements: Array<T>) {
    super.addAll(idx, elements)

    elements.forEachIndexed { index, element ->
      element.updateIndex(idx + index)
    }
  }

  override fun resize(newCapacity: Int) {
    val resizeDelta = newCapacity - capacity
    super.resize(newCapacity)

    val gapEnd = currentIndex + 1

    if (gapEnd.absoluteIndex < newCapacity) {
      // Cells right of the gap moved by resizeDelta slots, such as 128 when growing from 128 to
      // 256, so their stored indices move by the same amount.
      getRange(gapEnd..Index(this, newCapacity - 1)).forEach {
        (it as? Indexed<*>)?.incrementByDelta(resizeDelta)
      }
    }
  }
}
