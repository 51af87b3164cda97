package io.heap.autocapture.compose.tree.processing.calls

import androidx.compose.runtime.RecomposeScope

/**
 * ProcessableGroupCall associated with a [RecomposeScope].
 */
internal abstract class RestartGroupCall(
    internal val recomposeScope: RecomposeScope
) : ProcessableGroupCall
