/*
 * Holds a nullable test tag and content description as one value with data-class equality.
 */
package io.heap.autocapture.compose.tree

data class TrackedSemantics(val testTag: String?, val contentDescription: String?)
