/*
 * The default onTextLayout of the String text field wrapper: a single shared text layout callback
 * that ignores the TextLayoutResult it receives.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.ui.text.TextLayoutResult

internal object StringTextFieldDefaultOnTextLayout : (TextLayoutResult) -> Unit {
  override operator fun invoke(it: TextLayoutResult) {
    // No-op text layout callback.
  }
}
