/*
 * The default onTextLayout of the TextFieldValue text field wrapper: a second singleton text
 * layout callback, which also discards the layout result it is given.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.ui.text.TextLayoutResult

internal object TextFieldValueTextFieldDefaultOnTextLayout : (TextLayoutResult) -> Unit {
  override operator fun invoke(it: TextLayoutResult) {
    // No-op text layout callback.
  }
}
