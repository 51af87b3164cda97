/*
 * Records every semantics write in order and keeps the latest test tag and content description on
 * the side. snapshot can then copy the writes, or replayInto can apply them to another receiver.
 */
package io.heap.autocapture.compose.tree.receiver

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Receives all items that are added to Semantics. Can be used to replay these additions to other
 * receivers.
 */
class SemanticsRecorder : SemanticsPropertyReceiver {
    data class Write(val key: SemanticsPropertyKey<Any>, val value: Any?)

    private val writes = arrayListOf<Write>()

    /**
     * The test tag that has been added to Semantics.
     */
    var testTag: String? = null
        private set

    /**
     * The content description that has been added to Semantics.
     */
    var contentDescription: List<String>? = null
        private set

    override fun <T> set(key: SemanticsPropertyKey<T>, value: T) {
        @Suppress("UNCHECKED_CAST")
        writes.add(Write(key as SemanticsPropertyKey<Any>, value))

        // The safe casts mean a value of an unexpected type for these keys leaves the field null
        // instead of throwing.
        if (key == SemanticsProperties.TestTag) {
            testTag = (value as? String)
        } else if (key == SemanticsProperties.ContentDescription) {
            @Suppress("UNCHECKED_CAST") // Since we're checking the key for equality, this should be fine.
            contentDescription = (value as? List<String>)
        }
    }

    /**
     * Returns a copy, so writes made after this call don't show up in a list already handed out.
     */
    internal fun snapshot(): List<Write> = ArrayList(writes)

    fun replayInto(receiver: SemanticsPropertyReceiver) {
        // Writes reach the target in their original order, so a key that was set twice arrives
        // with its later value last.
        writes.forEach {
            @Suppress("UNCHECKED_CAST")
            receiver[it.key as SemanticsPropertyKey<Any?>] = it.value
        }
    }
}
