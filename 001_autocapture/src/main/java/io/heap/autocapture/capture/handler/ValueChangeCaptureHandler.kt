/*
 * Turns value changes on DatePicker, TimePicker, SeekBar, Slider and RangeSlider into CHANGE
 * interaction events for the shared InteractionEventHandler. Pickers report directly through the
 * two capture methods. A SeekBar needs flagSeekBarTrackingStart before captureSeekBarValueChanged,
 * and the seekBarValues map links the two calls. Sliders get a touch listener from
 * addSliderListener that builds its own event. Each path checks suppression, sets it, skips
 * ignored or background views, then fills in active contexts and the view's ancestry before
 * handing the event on, and weak-keyed collections hold views so they do not outlive their
 * screens.
 */
package io.heap.autocapture.capture.handler

import android.view.View
import android.widget.DatePicker
import android.widget.SeekBar
import android.widget.TimePicker
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.listeners.RangeSliderInteractionListener
import io.heap.autocapture.capture.listeners.SliderInteractionListener
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.InteractionType
import java.util.Collections
import java.util.WeakHashMap

class ValueChangeCaptureHandler(
  interactionEventHandler: InteractionEventHandler,
) : CaptureHandler(interactionEventHandler) {
  /**
   * Capture a change to value from a DatePicker
   */
  fun captureOnDateChanged(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
    if (view == null) {
      return
    }
    // Skip while events are being suppressed
    if (EventSuppressor.isSuppressing()) {
      return
    }
    // Suppression is set before the ignore and background checks, so a picker change on an ignored
    // view still starts suppression.
    EventSuppressor.suppress()

    if (ViewUtils.shouldIgnore(view) || PageviewState.isBackgroundEvent) {
      return
    }

    ViewUtils.redactTextForView(view)

    val interactionEvent = CaptureUtil.createInteractionEvent()
      ?: return

    interactionEvent.activeContexts = ActiveContextsRetriever.getActiveContexts()
    interactionEvent.nodes = ViewUtils.buildAncestryForView(view)
    interactionEvent.interactionType = InteractionType.CHANGE
    interactionEventHandler.handleInteractionEvent(interactionEvent)
  }

  /**
   * Capture a change to value from a TimePicker
   */
  fun captureOnTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
    if (view == null) {
      return
    }

    // Skip while events are being suppressed
    if (EventSuppressor.isSuppressing()) {
      return
    }
    EventSuppressor.suppress()

    if (ViewUtils.shouldIgnore(view) || PageviewState.isBackgroundEvent) {
      return
    }

    ViewUtils.redactTextForView(view)

    val interactionEvent = CaptureUtil.createInteractionEvent()
      ?: return

    interactionEvent.activeContexts = ActiveContextsRetriever.getActiveContexts()
    interactionEvent.nodes = ViewUtils.buildAncestryForView(view)
    interactionEvent.interactionType = InteractionType.CHANGE
    interactionEventHandler.handleInteractionEvent(interactionEvent)
  }

  /**
   * Stores current values in the [seekBarValues] field.
   *
   * @param seekBar SeekBar interacted with
   */
  fun flagSeekBarTrackingStart(seekBar: SeekBar?) {
    if (seekBar == null) {
      return
    }

    // An ignored SeekBar is never stored, so captureSeekBarValueChanged drops it at the
    // containsKey check without calling shouldIgnore again.
    if (ViewUtils.shouldIgnore(seekBar)) {
      return
    }

    // The stored progress marks that tracking began; the capture path checks only the key, not
    // this value.
    seekBarValues[seekBar] = seekBar.progress
  }

  private val seekBarValues: MutableMap<SeekBar, Int> = WeakHashMap()

  /**
   * Add a Change event if the value was registered earlier.
   *
   * @param seekBar SeekBar interacted with
   */
  fun captureSeekBarValueChanged(seekBar: SeekBar?) {
    if (seekBar == null) {
      return
    }

    if (!seekBarValues.containsKey(seekBar)) {
      return
    }

    // Removing the entry before the suppression check means each tracking start yields at most one
    // capture attempt, even when that attempt is suppressed or in the background.
    seekBarValues.remove(seekBar)
    if (EventSuppressor.isSuppressing()) {
      return
    }
    EventSuppressor.suppress()

    if (PageviewState.isBackgroundEvent) {
      return
    }

    val interactionEvent = CaptureUtil.createInteractionEvent()
      ?: return

    interactionEvent.activeContexts = ActiveContextsRetriever.getActiveContexts()
    interactionEvent.nodes = ViewUtils.buildAncestryForView(seekBar)
    interactionEvent.interactionType = InteractionType.CHANGE
    interactionEventHandler.handleInteractionEvent(interactionEvent)
  }

  /**
   * Holds only views that received a listener, so addSliderListener attaches at most one per
   * slider.
   */
  private val instrumentedSliders: MutableSet<View?> =
    Collections.newSetFromMap(WeakHashMap())

  /**
   * Add a listener to this Slider or RangeSlider that fires when the slider has changed
   *
   * @param view View to add listener to
   */
  fun addSliderListener(view: View?) {
    if (view == null || view in instrumentedSliders) {
      return
    }

    // Slider and RangeSlider need separate listener types; any other view is neither instrumented
    // nor recorded, so a later call checks it again.
    if (view is Slider) {
      view.addOnSliderTouchListener(
        SliderInteractionListener(
          interactionEventHandler,
        ),
      )
      instrumentedSliders.add(view)
    } else if (view is RangeSlider) {
      view.addOnSliderTouchListener(RangeSliderInteractionListener(interactionEventHandler))
      instrumentedSliders.add(view)
    }
  }
}
