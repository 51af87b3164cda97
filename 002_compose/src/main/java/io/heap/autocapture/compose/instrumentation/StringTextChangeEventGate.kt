/*
 * Decides whether a text change should produce an event by remembering the hash of the last
 * recompose scope and the time of the last change. Rapid edits within BATCH_WINDOW_MS in the same
 * scope are merged into one event. Each call overwrites both fields before deciding, so the state
 * always describes the latest change, even when no event fires.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.RecomposeScope

public class StringTextChangeEventGate : TextChangeEventGate<String> {
  public var mostRecentTextChangeTimeMs: Long = 0
  public var mostRecentTextChangeRecomposeScopeHashCode: Int? = null
  override fun shouldFireEvent(
    recomposeScope: RecomposeScope,
    currentTimeMs: Long,
    currentTextValue: String
  ): Boolean {
    val currentRecomposeScopeHashCode = recomposeScope.hashCode()
    val previousRecomposeScopeHashCode = mostRecentTextChangeRecomposeScopeHashCode
    val previousTextChangeTimeMs = mostRecentTextChangeTimeMs
    mostRecentTextChangeRecomposeScopeHashCode = currentRecomposeScopeHashCode
    mostRecentTextChangeTimeMs = currentTimeMs
    if (previousRecomposeScopeHashCode == null ||
        previousRecomposeScopeHashCode != currentRecomposeScopeHashCode) {
      return true
    }
    // A stored time of zero counts as no earlier change, as on a fresh gate.
    if (previousTextChangeTimeMs == 0L) {
      return true
    }
    // Example: changes at 5000 and 5800 ms in one scope differ by 800, which is not above 1000, so
    // the second is suppressed; a third at 7000 differs from 5800 by 1200 and fires.
    if (currentTimeMs - previousTextChangeTimeMs > BATCH_WINDOW_MS) {
      return true
    }
    return false
  }

  public companion object {
    public const val BATCH_WINDOW_MS: Long = 1000
  }
}
