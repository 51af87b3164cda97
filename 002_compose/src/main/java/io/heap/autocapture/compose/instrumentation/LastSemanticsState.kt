/*
 * Remembers the last reported tag and description so that repeats are skipped.
 */
package io.heap.autocapture.compose.instrumentation

internal class LastSemanticsState {
  var tag: String? = null
  var desc: List<String>? = null
}
