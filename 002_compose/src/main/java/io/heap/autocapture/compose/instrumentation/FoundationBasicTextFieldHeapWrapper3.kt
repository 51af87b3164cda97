/*
 * A second singleton text layout callback, which also discards the layout result it is given.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.ui.text.TextLayoutResult

internal object FoundationBasicTextFieldHeapWrapper3 : (TextLayoutResult) -> Unit {
  override operator fun invoke(it: TextLayoutResult) {
    // No-op text layout callback.
  }
}
