/*
 * Attaches a HeapTextWatcher to each EditText once and turns the text changes it reports into
 * CHANGE interaction events. setupTextChangeCapture must run first on a view; the watcher then
 * calls back into captureTextChange with this handler. A weak-keyed set records instrumented views
 * so repeat setup calls do not stack watchers. Each capture passes the suppression, ignore and
 * background checks before an event is built with active contexts and the view's ancestry.
 */
package io.heap.autocapture.capture.handler

import android.widget.EditText
import android.widget.TextView
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.replacements.HeapTextWatcher
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.InteractionType
import java.util.Collections
import java.util.WeakHashMap

class TextChangeCaptureHandler(
  interactionEventHandler: InteractionEventHandler
) : CaptureHandler(interactionEventHandler) {

  /**
   * Weak keys let instrumented views be garbage collected, and their entries disappear with them.
   */
  private val instrumentedTextViews: MutableSet<TextView?> =
    Collections.newSetFromMap(WeakHashMap())

  /**
   * Add a listener to this TextView that fires when text is entered
   *
   * @param textView View to add listener to
   */
  fun setupTextChangeCapture(textView: TextView?) {
    if (textView != null &&
      textView is EditText &&
      !instrumentedTextViews.contains(textView)
    ) {
      // Add listener for text changes
      instrumentedTextViews.add(textView)
      textView.addTextChangedListener(HeapTextWatcher(textView, this))
    }
  }

  fun captureTextChange(textView: TextView, timestamp: Long) {
    // Skip while events are being suppressed
    if (EventSuppressor.isSuppressing()) {
      return
    }
    // Suppression is set before the ignore and background checks, so a skipped view still starts
    // suppression.
    EventSuppressor.suppress()

    if (ViewUtils.shouldIgnore(textView) || PageviewState.isBackgroundEvent) {
      return
    }

    val interactionEvent = CaptureUtil.createInteractionEvent()
      ?: return

    interactionEvent.activeContexts = ActiveContextsRetriever.getActiveContexts()
    interactionEvent.nodes = ViewUtils.buildAncestryForView(textView)
    interactionEvent.interactionType = InteractionType.CHANGE
    interactionEventHandler.handleInteractionEvent(interactionEvent)
  }
}
