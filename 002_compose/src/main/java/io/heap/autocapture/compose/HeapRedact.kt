/*
 * Wraps content in a group keyed on the redact flag; the content itself is composed unchanged
 * whether redact is true or false.
 */
package io.heap.autocapture.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * A composable function that marks its content for redaction based on the `redact` parameter.
 * The content is always composed; `redact` is used as the key of the group wrapping it.
 *
 *    Column {
 *         Text(text = "This text is not redacted.")
 *         HeapRedact(redact = shouldRedact) { // a Boolean state, for example
 *             Text(text = "This text is redacted.")
 *         }
 *     }
 *
 */

@Composable
fun HeapRedact(
    redact: Boolean,
    content: @Composable () -> Unit,
) {
    // Wrap the content in a group keyed on `redact`, so that a change of
    // `redact` composes the content as a new group.
    key(redact) {
        // Flipping redact from false to true drops the old group's remembered state and composes
        // this content afresh.
        content()
    }
}
