/*
 * Captures a RangeSlider drag as a single CHANGE interaction event when the touch ends.
 * onStartTrackingTouch records the thumb values at the start of the gesture in startingValues.
 * onStopTrackingTouch runs the suppression, ignore and background checks and, if they pass, sends
 * an event with active contexts and the slider's ancestry to the handler given at construction.
 * Both callbacks run inside runUnsafe.
 */
package io.heap.autocapture.capture.listeners

import com.google.android.material.slider.RangeSlider
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.autocapture.util.runUnsafe
import io.heap.core.api.model.InteractionType
import java.util.ArrayList

class RangeSliderInteractionListener(
  private val interactionEventHandler: InteractionEventHandler,
) : RangeSlider.OnSliderTouchListener {
  /**
   * Replaced as a whole at each touch start with the slider's values list.
   */
  var startingValues: List<Float> = ArrayList()

  override fun onStartTrackingTouch(slider: RangeSlider) {
    runUnsafe {
      startingValues = slider.values
    }
  }

  override fun onStopTrackingTouch(slider: RangeSlider) {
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
