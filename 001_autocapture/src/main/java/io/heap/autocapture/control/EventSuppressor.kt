package io.heap.autocapture.control

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Manages temporary suppression of autocapture events. Multiple calls are safe, suppression is
 * automatically reset. During an Activity transition, eventing is unconditionally suppressed
 * until the transition ends.
 */
internal object EventSuppressor {
  private val uiHandler = Handler(Looper.getMainLooper())
  private val suppressing = mutableMapOf<SuppressKind, Boolean>()
  private val suppressedViews = mutableMapOf<View, Boolean>()
  private var activityTransitionInProgress = false
  private val runnable = Runnable {
    reset()
  }

  fun isSuppressing() = isSuppressing(SuppressKind.ALL)

  /**
   * ALL overrides every kind, so suppressing ALL also suppresses TEXT_CHANGE queries.
   */
  fun isSuppressing(kind: SuppressKind) = suppressing[SuppressKind.ALL] == true || suppressing[kind] == true

  /**
   * Per-view suppression ignores SuppressKind; only ALL suppresses every view.
   */
  fun isSuppressing(view: View) = isSuppressing() || suppressedViews[view] == true

  fun suppress() = suppress(SuppressKind.ALL)

  fun suppress(kind: SuppressKind) {
    suppressing[kind] = true
    // Posting to the front of the main queue clears suppression on the next looper turn, ahead of
    // already queued events.
    uiHandler.postAtFrontOfQueue(runnable)
  }

  fun suppress(view: View) {
    suppressedViews[view] = true
    uiHandler.postAtFrontOfQueue(runnable)
  }

  private fun reset() {
    // While a transition runs, suppression of every kind stays set; views are suppressed for one
    // looper turn only.
    if (!activityTransitionInProgress) {
      suppressing.clear()
    }
    suppressedViews.clear()
  }

  fun startActivityTransition() {
    activityTransitionInProgress = true
    // Sets ALL directly without posting a reset, so suppression lasts until
    // stopActivityTransition.
    suppressing[SuppressKind.ALL] = true
  }

  fun stopActivityTransition() {
    activityTransitionInProgress = false
    reset()
  }
}
