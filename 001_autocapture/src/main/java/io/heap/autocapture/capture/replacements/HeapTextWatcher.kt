/*
 * Captures text edits on a TextView with a one-second debounce on the main looper. Each
 * afterTextChanged call, unless the Bailer has bailed or text-change events are suppressed,
 * records the current time and replaces any pending message with a new delayed one. When a message
 * outlives the delay, the callback hands the TextView and that timestamp to the capture handler.
 * Other throwables in either step go to Bailer.bail instead of propagating.
 */
package io.heap.autocapture.capture.replacements

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.heap.autocapture.capture.handler.TextChangeCaptureHandler
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.control.SuppressKind
import io.heap.core.common.bail.Bailer

internal class HeapTextWatcher(
    textView: TextView,
    textChangeCaptureHandler: TextChangeCaptureHandler
) : TextWatcher {

    private val uiHandler: Handler

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        try {
            if (!Bailer.hasBailed()) {
                if (!EventSuppressor.isSuppressing(SuppressKind.TEXT_CHANGE)) {
                    // Debounce: only the last change within the delay gets captured.
                    val timestamp = System.currentTimeMillis()
                    // Dropping the pending message first keeps only the latest edit. For example,
                    // edits at 0 ms and 600 ms produce one capture at 1600 ms, stamped 600 ms,
                    // because the timestamp is taken at the edit, not at delivery.
                    uiHandler.removeMessages(WATCHER_WHAT)
                    val msg = uiHandler.obtainMessage(WATCHER_WHAT, timestamp)
                    uiHandler.sendMessageDelayed(msg, DEBOUNCING_DELAY_MS)
                }
            }
        } catch (td: ThreadDeath) {
            // ThreadDeath is rethrown so that stopping the thread still works instead of being
            // treated as a bail.
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    init {
        // Use a custom callback that only references the textView and the textChangeCaptureHandler.
        val uiHandlerCallback = TextChangeHandlerCallback(textView, textChangeCaptureHandler)
        uiHandler = Handler(Looper.getMainLooper(), uiHandlerCallback)
    }

    private class TextChangeHandlerCallback(val textView: TextView,
                                            val textChangeCaptureHandler: TextChangeCaptureHandler) : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            try {
                if (!Bailer.hasBailed()) {
                    val timestamp = msg.obj
                    if (timestamp is Long) {
                        textChangeCaptureHandler.captureTextChange(textView, timestamp)
                    }
                }
            } catch (td: ThreadDeath) {
                throw td
            } catch (t: Throwable) {
                Bailer.bail(t)
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true
        }
    }

    companion object {
        private const val DEBOUNCING_DELAY_MS = 1000L
        private const val WATCHER_WHAT = 0
    }
}
