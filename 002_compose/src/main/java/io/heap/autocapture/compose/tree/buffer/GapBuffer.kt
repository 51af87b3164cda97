/*
 * Stores a sequence of elements in an array with one movable run of empty cells, the gap, so
 * repeated writes at one position avoid shifting the whole array. Positions are Index values
 * holding an absolute array slot, and their logical position is derived on demand from the live
 * gap bounds. An Index is therefore read against whatever layout the buffer has at that moment.
 * Every write first calls moveCursor to slide the gap to the target, then fills cells at the gap
 * start, while invalidation widens the gap over a range to drop it. Reads never move the gap, and
 * IndexClosedRange iterates Index values by stepping over the gap.
 */
package io.heap.autocapture.compose.tree.buffer

/**
 * Implementation of a gap buffer -- a growable data structure that can be edited non-linearly
 * (random access) with amortized constant time by tracking a block of unoccupied, adjacent memory.
 *
 * Operations to write the buffer (add, addAll) affect the contents of the memory "at" the current logical index
 * (distance from the beginning of the buffer as if it's made up of only non-null elements) and perform a
 * linear traversal of the array to shift the gap to be at that position.
 *
 * Read-only operations (get, getOrNull) do not move the gap, since the memory is still safe to read from.
 *
 * Invalidations may move the gap, since they write to the array and need to overwrite stale data.
 */
sealed class GapBuffer<T>(capacityFloor: Int = DEFAULT_CAPACITY) {

  /**
   * Tracks arr.size and is updated by resize; Index reads it to bound absolute indices. The
   * initial value is a power of two at least capacityFloor, so 100 gives 128.
   */
  internal var capacity = calculateCapacity(capacityFloor)

  private var arr = Array<Any?>(capacity) { null }
  /**
   * The gap is the half-open span [currentGapStart, currentGapEnd), and it starts out covering the
   * whole array, so a new buffer holds no elements.
   */
  private var currentGapStart = 0
  private var currentGapEnd = arr.size

  /**
   * The absolute slot where the next plain add or addAll writes; while the gap is non-empty, this
   * slot lies inside the gap.
   */
  val currentIndex: Index
    get() = Index(this, currentGapStart)

  /**
   * Array length minus gap length, so a size-8 array with gap [3, 5) gives 8 + 3 - 5 = 6.
   */
  val numElements: Int
    get() = arr.size + currentGapStart - currentGapEnd

  /** Equivalent to add(currentIndex, element). */
  fun add(element: T) = add(currentIndex, element)

  /** Adds an [element] at [idx], resizing the buffer if necessary. */
  private fun add(idx: Index, element: T) {
    moveCursor(idx)

    // A full array has an empty gap, and the array doubles only then, which keeps inserts
    // amortized constant.
    if (currentGapStart == currentGapEnd) {
      resize()
    }

    // The old gap start is claimed and the gap shrinks by one before set runs, so the Index passed
    // to set, which subclasses record, points at a live cell rather than into the gap.
    val insertionPoint = currentGapStart++

    set(insertionPoint.toIndex(), element)
  }

  /** Equivalent to addAll(currentIndex, elements). */
  fun addAll(elements: Array<T>) = addAll(currentIndex, elements)

  /** Inserts [elements] into the buffer starting at [idx]. */
  open fun addAll(idx: Index, elements: Array<T>) {
    moveCursor(idx)

    // Grows to the power of two that holds all current and new elements, so 120 present plus 20
    // new needs 140, which gives 256.
    if (currentGapStart + elements.size > currentGapEnd) {
      resize(calculateCapacity(numElements + elements.size))
    }

    // Copies straight into the gap without going through set, so per-element hooks in subclasses
    // do not fire here.
    System.arraycopy(elements, 0, arr, currentGapStart, elements.size)
    currentGapStart += elements.size
  }

  /** Sets [idx] to [updated], throwing if idx is out of bounds. */
  open fun set(idx: Index, updated: T) {
    // Writes the raw slot named by the absolute index; add and moveCursor also route their writes
    // through here, so an override sees every placement except the bulk copy in addAll.
    arr[idx.absoluteIndex] = updated
  }

  /** Returns the element at [idx]. May return null if the provided index is out of bounds for this buffer. */
  fun getOrNull(idx: Index): T? =
    if (idx.isFor(this) && idx.absoluteIndex < capacity) arr[idx.absoluteIndex] as? T else null

  /** Returns the element at [idx]. Throws if the element at [idx] is null or if the type cast fails. */
  operator fun get(idx: Index): T {
    // An empty cell, including any gap cell, throws IllegalAccessException with the gap bounds and
    // size in the message. moveCursor reads through get, so every cell the gap passes over must
    // hold an element.
    @Suppress("UNCHECKED_CAST")
    val element = arr[idx.absoluteIndex] as? T ?: if (arr[idx.absoluteIndex] == null) {
        throw IllegalAccessException(
          "Null element found in gap buffer at absolute index " +
              "${idx.absoluteIndex}. (Gap start = $currentGapStart. Gap end = $currentGapEnd. " +
              "Capacity = $capacity. # elements = $numElements. Gap buffer = ${hashCode()}.)"
        )
    } else {
      throw IllegalStateException(
        "Incorrect element type: ${arr[idx.absoluteIndex]!!.javaClass.name}. Gap buffer = ${hashCode()}."
      )
    }

    return element
  }

  /** Returns a copy of the elements in this buffer in the range between [range.start] and [range.end] inclusive. */
  fun getRange(range: IndexClosedRange) =
    if (range.endInclusive >= currentIndex && range.start < currentIndex) {
      // This branch runs when the range straddles the gap. The result is sized by the logical
      // span, so logical 2 through 6 gives 5 cells, filled first from the part left of the gap and
      // then from cells starting at currentGapEnd.
      val rangeArr = arrayOfNulls<Any?>(
        1 + range.endInclusive.logicalIndex - range.start.logicalIndex
      )

      System.arraycopy( // elements to the left side of the gap
        arr,
        range.start.absoluteIndex,
        rangeArr,
        0,
        currentGapStart - range.start.logicalIndex
      )

      System.arraycopy( // elements to the right side of the gap
        arr,
        currentGapEnd,
        rangeArr,
        currentGapStart - range.start.absoluteIndex,
        range.endInclusive.logicalIndex + 1 - currentGapStart
      )

      // TODO: remove `filterNotNull` for performance?
      rangeArr.filterNotNull().toTypedArray()
    } else {
      // When the range lies on one side of the gap, its absolute span is contiguous and is copied
      // in one step. Null cells are dropped in both branches, so the result may be shorter than
      // the range.
      arr.copyOfRange(range.start.absoluteIndex, range.endInclusive.absoluteIndex + 1)
        .filterNotNull() // TODO: remove `filterNotNull` for performance?
        .toTypedArray()
    }

  /** Equivalent to [invalidateRange], but accepts nullable ranges (null -> moves the cursor to [fallbackCursorPosition]). */
  fun invalidateNullableRange(range: IndexClosedRange?, fallbackCursorPosition: Index) {
    // A null range moves the gap to fallbackCursorPosition without clearing anything, so later
    // writes land there.
    range?.let { invalidateRange(range) } ?: moveCursor(fallbackCursorPosition)
  }

  /** Sets elements in the buffer with index [range.start] to [range.end] to null. */
  fun invalidateRange(range: IndexClosedRange) {
    var startLogicalIndex = range.start.logicalIndex

    // Placing the gap right after the range end and then pulling its start back to the range start
    // folds the whole range into the gap. With ten elements, invalidating logical 3 to 5 moves the
    // gap start to 6, resets it to 3 and nulls everything up to the gap end, leaving seven
    // elements.
    moveCursor(range.endInclusive + 1)
    currentGapStart = startLogicalIndex // for removing elements in the range
    arr.fill(null, currentGapStart, currentGapEnd)
  }

  /** Sets `newCapacity` to 2*current capacity, or to `newCapacity` if specified. */
  protected open fun resize(newCapacity: Int = 2 * arr.size) {
    // The left part keeps its slots and the right part is copied to the end of the new array, so
    // all growth goes into the gap. A full size-4 array with gap [2, 2) resized to 8 moves slots
    // 2..3 to 6..7, and the gap becomes [2, 6).
    val resized = arrayOfNulls<Any?>(newCapacity)

    System.arraycopy(arr, 0, resized, 0, currentGapStart)
    System.arraycopy(arr, currentGapEnd, resized, currentGapEnd + (newCapacity - arr.size), arr.size - currentGapEnd)

    val oldCapacity = arr.size
    arr = resized
    currentGapEnd += newCapacity - oldCapacity
    capacity = newCapacity
  }

  /** Moves the "cursor" (gap) to `idx` (preparation for writing, i.e., at a new location). */
  private fun moveCursor(idx: Index) {
    // Equal Index values mean the gap already starts at the target.
    if (idx == currentIndex) {
      return
    }

    val gapSize = currentGapEnd - currentGapStart
    val delta = idx.logicalIndex - currentGapStart

    // The comparison is by absolute slot. Moving right copies each cell from i + gapSize to i;
    // moving left copies from i to i + gapSize, highest first, so no source is overwritten before
    // it is read. With gap [2, 5), moving to logical 4 copies slots 5 and 6 into 2 and 3, and the
    // gap becomes [4, 7).
    if (idx > currentIndex) {
      // moving left --> right, we are migrating elements that were to the right of the gap onto the left
      // this means the previous "logical index" needs to align with the "absolute index" AFTER the gap
      for (i in currentGapStart until idx.logicalIndex) {
        val oldAbsoluteIdx = i + gapSize
        set(i.toIndex(), get(oldAbsoluteIdx.toIndex()))
      }
    } else if (idx.logicalIndex <= currentGapStart - 1) {
      // moving right --> left, migrating elements that were to the left of the gap onto the right
      for (i in (currentGapStart - 1) downTo idx.logicalIndex) {
        val newAbsoluteIdx = i + gapSize
        set(newAbsoluteIdx.toIndex(), get(i.toIndex()))
      }
    }

    // Both bounds shift by the same delta, so the gap size is kept, and clearing the gap
    // afterwards removes stale copies left by the moves.
    currentGapStart += delta
    currentGapEnd += delta
    arr.fill(null, currentGapStart, currentGapEnd)
  }

  /**
   * Wraps a raw array slot as an Index tied to this buffer.
   */
  private fun Int.toIndex() = Index(this@GapBuffer, this)

  /**
   * Equality covers both the owning buffer and the absolute slot, so Index values from two buffers
   * never compare equal.
   */
  data class Index(private val buffer: GapBuffer<*>, internal var absoluteIndex: Int) : Comparable<Index> {
    // Converts by subtracting the gap size from slots right of the gap, so gap [2, 5) maps slot 6
    // to 3. Because it reads the live gap, the same Index can yield a different logical position,
    // or throw, after the gap moves.
    val logicalIndex: Int
      get() {
        // throw if the logical index exists in the buffer's gap
        if (absoluteIndex >= buffer.currentGapStart && absoluteIndex < buffer.currentGapEnd) {
          throw ArrayIndexOutOfBoundsException(
            "Invalid logical index: logical indices cannot exist in the buffer gap. (absolute = $absoluteIndex, " +
                "start = ${buffer.currentGapStart}, end = ${buffer.currentGapEnd}. Gap buffer = ${buffer.hashCode()}" +
                ".)"
          )
        }

        return if (absoluteIndex < buffer.currentGapStart) {
          absoluteIndex
        } else {
          absoluteIndex - (buffer.currentGapEnd - buffer.currentGapStart)
        }
      }

    // Allows absoluteIndex equal to capacity, one past the last slot, but nothing beyond it.
    init {
      if (absoluteIndex < 0) {
        throw IllegalStateException(
          "Invalid absolute index: $absoluteIndex. Absolute indices must be non-negative. Gap buffer = " +
              "${buffer.hashCode()}."
        )
      }

      if (absoluteIndex > buffer.capacity) {
        throw IllegalStateException(
          "Invalid absolute index: $absoluteIndex. Absolute indices must not exceed the gap buffer capacity " +
              "(${buffer.capacity}). Gap buffer = ${buffer.hashCode()}."
        )
      }
    }

    // Ranges can only be formed from two indices of one buffer.
    operator fun rangeTo(endInclusive: Index): IndexClosedRange {
      if (buffer != endInclusive.buffer) {
        throw UnsupportedOperationException(
          "Illegal range: $this and $endInclusive are indices for different gap buffers. Gap buffer 1 = " +
              "${buffer.hashCode()}. Gap buffer 2 = ${endInclusive.buffer.hashCode()}."
        )
      }

      return IndexClosedRange(this, endInclusive, buffer)
    }

    operator fun inc() = plus(1)

    // Steps by absolute slot, then adds or subtracts the gap size once if the step crossed the gap
    // start. With gap [2, 5), slot 1 plus 1 is 2, which is adjusted to 5.
    operator fun plus(i: Int): Index {
      val index = Index(buffer, absoluteIndex + i)

      if (absoluteIndex < buffer.currentGapStart && index.absoluteIndex >= buffer.currentGapStart) {
        index.absoluteIndex += buffer.currentGapEnd - buffer.currentGapStart
      } else if (absoluteIndex >= buffer.currentGapEnd && index.absoluteIndex < buffer.currentGapEnd) {
        index.absoluteIndex -= buffer.currentGapEnd - buffer.currentGapStart
      }

      return index
    }

    // Orders by absolute slot, which matches logical order for slots outside the gap.
    override fun compareTo(other: Index): Int {
      if (buffer != other.buffer) {
        throw UnsupportedOperationException(
          "Illegal comparison: $this and $other are indices for different gap buffers. Gap buffer 1 = " +
              "${buffer.hashCode()}. Gap buffer 2 = ${other.buffer.hashCode()}."
        )
      }

      return absoluteIndex.compareTo(other.absoluteIndex)
    }

    operator fun dec() = minus(1)

    // Mirrors plus: from slot 5 with gap [2, 5), minus 1 gives 4, which is moved back to 1.
    operator fun minus(i: Int): Index {
      val index = Index(buffer, absoluteIndex - i)

      if (absoluteIndex < buffer.currentGapStart && index.absoluteIndex >= buffer.currentGapStart) {
        index.absoluteIndex += buffer.currentGapEnd - buffer.currentGapStart
      } else if (absoluteIndex >= buffer.currentGapEnd && index.absoluteIndex < buffer.currentGapEnd) {
        index.absoluteIndex -= buffer.currentGapEnd - buffer.currentGapStart
      }

      return index
    }

    // Compares the owning buffer by reference.
    fun isFor(candidate: GapBuffer<*>) =
      buffer === candidate

    companion object {
      /**
       * Maps a logical position to an absolute slot by adding the gap size at or past the gap
       * start, so logical 3 with gap [2, 5) gives slot 6.
       */
      fun <U> fromLogicalIndex(buffer: GapBuffer<U>, logicalIndex: Int) = Index(
        buffer, if (logicalIndex < buffer.currentGapStart) {
          logicalIndex
        } else {
          logicalIndex + (buffer.currentGapEnd - buffer.currentGapStart)
        }
      )
    }
  }

  /**
   * A closed range of Index values that is also its own one-shot iterator. next starts at start
   * and advances with plus, skipping gap cells, so iterating the same range object a second time
   * yields nothing.
   */
  class IndexClosedRange(
    override val start: Index,
    override val endInclusive: Index,
    val buffer: GapBuffer<*>
  ) : ClosedRange<Index>, Iterator<Index> {
    private var next: Index

    init {
      // Rejects endpoints at the one-past-end slot that Index itself allows, and also rejects
      // reversed ranges.
      if (start.absoluteIndex == buffer.capacity) {
        throw IllegalStateException(
          "Invalid start index for closed range: absoluteIndex = ${start.absoluteIndex}. " +
              "Buffer = Buffer(hash code = ${buffer.hashCode()}; capacity = ${buffer.capacity}; " +
              "size = ${buffer.numElements}; gap start = ${buffer.currentGapStart})."
        )
      }

      if (endInclusive.absoluteIndex == buffer.capacity) {
        throw IllegalStateException(
          "Invalid end index for closed range: absoluteIndex = ${endInclusive.absoluteIndex}. " +
              "Buffer = Buffer(hash code = ${buffer.hashCode()}; capacity = ${buffer.capacity}; " +
              "size = ${buffer.numElements}; gap start = ${buffer.currentGapStart})."
        )
      }

      if (start > this.endInclusive) {
        throw IllegalStateException(
          "Invalid range definition: Ranges must be defined in increasing order. " +
              "(start = ${start.absoluteIndex}, end = ${endInclusive.absoluteIndex}. Buffer = " +
              "Buffer(hash code = ${buffer.hashCode()}; capacity = ${buffer.capacity}; " +
              "size = ${buffer.numElements}; gap start = ${buffer.currentGapStart}))."
        )
      }

      next = start
    }

    override fun hasNext() =
      next <= endInclusive

    /**
     * Returns the current position, then advances it through Index.inc.
     */
    override fun next() =
      next++
  }

  companion object {
    /**
     * Already a power of two, so calculateCapacity keeps it unchanged.
     */
    const val DEFAULT_CAPACITY = 128

    /** Returns the nearest higher power of 2 from the [minCapacity]. */
    private fun calculateCapacity(minCapacity: Int): Int {
      // Halving while even reaches 1 only for powers of two, which are returned unchanged.
      // Otherwise, spreading the highest set bit right fills all lower bits, and adding one gives
      // the next power, so 100 becomes 127 and then 128.
      var quot = minCapacity

      while (quot != 1 && quot % 2 != 1) {
        quot /= 2
      }

      if (quot == 1) {
        return minCapacity
      }

      var allOnes = minCapacity
      allOnes = allOnes or (allOnes ushr 1)
      allOnes = allOnes or (allOnes ushr 2)
      allOnes = allOnes or (allOnes ushr 4)
      allOnes = allOnes or (allOnes ushr 8)
      allOnes = allOnes or (allOnes ushr 16)
      return allOnes + 1
    }
  }
}
