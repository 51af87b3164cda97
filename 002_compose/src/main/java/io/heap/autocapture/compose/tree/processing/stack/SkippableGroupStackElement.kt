/*
 * Tracks one group during composition processing and works out how many shadow-tree entries it
 * covers. While the group runs, visitChild adds children and size sums their sizes plus one for
 * the group itself. After onSkipStarted, size is worked out from origSize and the deltas of the
 * recorded invalidations instead. delta reports the change against origSize, and a group marked
 * absent from the shadow tree counts as zero.
 */
package io.heap.autocapture.compose.tree.processing.stack

internal abstract class SkippableGroupStackElement(private val origSize: Int) {
    var isSkipped = false
        private set

    private val invalidations: MutableList<RestartGroupStackElement> = mutableListOf()
    private val childrenMutableList: MutableList<SkippableGroupStackElement> = mutableListOf()
    val currentCompositionChildren: List<SkippableGroupStackElement> = childrenMutableList

    var isAbsentFromShadowTree: Boolean = false
        private set
    fun markAbsentFromShadowTree() { isAbsentFromShadowTree = true }

    val size: Int
        get() = when  {
            this.isAbsentFromShadowTree -> 0
            // Example: origSize 5 with invalidation deltas -2 and -4 gives -1. maxOf clamps that
            // to 1, so a skipped group always counts at least itself.
            this.isSkipped -> maxOf( 1, origSize + invalidations.sumOf { it.delta })
            else -> 1 + childrenMutableList.sumOf { it.size }
        }

    val delta: Int get() = if (isAbsentFromShadowTree) 0 else size - origSize

    fun visitChild(child: SkippableGroupStackElement) {
        childrenMutableList.add(child)
    }

    fun onSkipStarted() {
        isSkipped = true
    }

    fun recordInvalidation(invalidatedRootElement: RestartGroupStackElement) {
        invalidations.add(invalidatedRootElement)
    }

    // Used for diagnostics.
    internal fun origSizeForDiagnostics() = origSize
    internal fun invalidationDeltasForDiagnostics() = invalidations.map { it.delta to it.isAbsentFromShadowTree }
}
