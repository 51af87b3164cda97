/*
 * Captures a single-value Slider drag as one CHANGE interaction event when the touch ends.
 * onStartTrackingTouch stores the value at the start of the gesture in startingValue.
 * onStopTrackingTouch passes the suppression, ignore and background checks before sending an event
 * with active contexts and the slider's ancestry to the handler it was built with. Both callbacks
 * run inside runUnsafe.
 */
package io.heap.autocapture.capture.listeners

import com.google.android.material.slider.Slider
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.autocapture.util.runUnsafe
import io.heap.core.api.model.InteractionType

class SliderInteractionListener(
  private val interactionEventHandler: InteractionEventHandler,
) : Slider.OnSliderTouchListener {
  /**
   * Holds 0f until the first touch starts.
   */
  var startingValue = 0f

  override fun onStartTrackingTouch(slider: Slider) {
    runUnsafe {
      startingValue = slider.value
    }
  }

  override fun onStopTrackingTouch(slider: Slider) {
    // Skipped once the SDK has bailed; failures make it bail
    runUnsafe {
      if (EventSuppressor.isSuppressing()) {
        return
      }

      // Set before the ignore check, so an ignored slider still starts suppression.
      EventSuppressor.suppress()

      // No event is sent for an ignored slider or while PageviewState reports a background event.
      if (ViewUtils.shouldIgnore(slider) || PageviewState.isBackgroundEvent) {
        return
      }

      val interactionEvent = CaptureUtil.createInteractionEvent()
        ?: return

      interactionEvent.activeContexts = ActiveContextsRetriever.getActiveContexts()
      interactionEvent.nodes = ViewUtils.buildAncestryForView(slider)
      interactionEvent.interactionType = InteractionType.CHANGE
      interactionEventHandler.handleInteractionEvent(interactionEvent)
    }
  }
}
