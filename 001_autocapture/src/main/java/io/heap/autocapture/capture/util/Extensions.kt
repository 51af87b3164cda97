/*
 * Returns the text that a clickable span covers in a TextView. When the text is null or not
 * Spanned, it logs at debug level and returns null.
 */
package io.heap.autocapture.capture.util

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import io.heap.core.logs.HeapLogger

fun TextView.getLinkText(span: ClickableSpan): String? {
  val text = text
  text?.let {
    (text as? Spanned)?.let {
      // getSpanStart and getSpanEnd return -1 for a span not attached to this text, which makes
      // subSequence throw and yields null.
      val start = it.getSpanStart(span)
      val end = it.getSpanEnd(span)
      return try {
        text.subSequence(start, end).toString()
      } catch (e: IndexOutOfBoundsException) {
        // Ignore this exception
        null
      }
    }
    HeapLogger.debug("CharSequence $text is not an instance of android.text.Spanned")
  } ?: HeapLogger.debug("Found null text in TextView when capturing link click.")
  return null
}
