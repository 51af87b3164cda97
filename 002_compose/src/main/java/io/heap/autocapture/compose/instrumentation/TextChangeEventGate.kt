/*
 * Contract for deciding, from a recompose scope, the current time and the current text value,
 * whether a text change event should fire.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.RecomposeScope

public interface TextChangeEventGate<T> {
  public abstract fun shouldFireEvent(
    recomposeScope: RecomposeScope,
    currentTimeMs: Long,
    currentTextValue: T
  ): Boolean
}
