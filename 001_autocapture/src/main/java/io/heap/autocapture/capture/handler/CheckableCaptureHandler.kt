/*
 * Captures user-driven check changes on CompoundButtons and RadioGroups as CHANGE interaction
 * events, and drops the changes an app makes in code. The mark…HavingListener methods store a view
 * tag saying whether a change listener is attached. The markWithProgrammatic methods run before a
 * programmatic set, toggle, check or clearCheck, and set an is-programmatic tag only when a
 * listener is recorded and the state would really change. The capture methods read that tag, reset
 * it to false and skip the event, so each mark drops one change callback. RadioButtons are never
 * captured alone; their changes are marked on, and reported through, the parent RadioGroup.
 */
package io.heap.autocapture.capture.handler

import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import io.heap.autocapture.R
import io.heap.autocapture.ViewAutocaptureSource
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.logs.HeapLogger

internal class CheckableCaptureHandler(
    interactionEventHandler: InteractionEventHandler
) : CaptureHandler(interactionEventHandler) {
    companion object {
        /**
         * Key of the source property that holds the new checked state when value capture is
         * enabled.
         */
        private const val IS_CHECKED = "is_checked"
    }

    fun captureCompoundButtonChange(buttonView: CompoundButton?, isChecked: Boolean) {
        // RadioButton changes are skipped here because captureRadioGroupChange reports them with
        // the newly checked button.
        if (buttonView == null || buttonView is RadioButton) {

            return
        }

        // A missing or non-Boolean tag counts as false, so views that were never marked are
        // treated as user changes.
        val isProgrammaticEvent =
            (buttonView.getTag(R.id.heapCompoundButtonIsProgrammaticEvent) as? Boolean) ?: false
        // The flag is reset before branching so that it covers only this one callback; without the
        // reset, every later user change on this view would also be dropped.
        buttonView.setTag(R.id.heapCompoundButtonIsProgrammaticEvent, false)

        if (isProgrammaticEvent) {
            HeapLogger.debug(
                "Programmatic value change detected on $buttonView. Event will be ignored.",
                ViewAutocaptureSource.INSTANCE.name
            )
            // The view is handed to EventSuppressor, which is the same suppressor that the
            // isSuppressing(buttonView) check below consults.
            EventSuppressor.suppress(buttonView)
            return
        }

        // Don't capture change events while events on this view are being suppressed
        if (EventSuppressor.isSuppressing(buttonView)) {
            return
        }
        // suppress() runs before the ignore and background checks, so an ignored or background
        // change still calls it.
        EventSuppressor.suppress()

        if (ViewUtils.shouldIgnore(buttonView) || PageviewState.isBackgroundEvent) {
            return
        }
        CaptureUtil.createInteractionEvent()?.let { event: InteractionEvent ->
            event.activeContexts = ActiveContextsRetriever.getActiveContexts()
            event.nodes = ViewUtils.buildAncestryForView(buttonView)
            event.interactionType = InteractionType.CHANGE
            // The per-view tag wins over the global setting: a tag of false leaves out the value
            // even when the global setting is true, and a missing tag falls back to the global
            // setting.
            val shouldCaptureValueOnToggleChange = (buttonView.getTag(R.id.heapCaptureToggleValueChange) as? Boolean)
                ?: ViewAutocaptureSource.shouldCaptureValueOnToggleChangeEvents
            if (shouldCaptureValueOnToggleChange) {
                // Unchecking a switch, for example, adds is_checked=false to a copy of the
                // existing source properties.
                event.sourceProperties = event.sourceProperties + (IS_CHECKED to isChecked)
            }
            interactionEventHandler.handleInteractionEvent(event)
        }
    }

    fun captureRadioGroupChange(
        group: RadioGroup?,
        checkedId: Int
    ) {
        if (group == null) return
        val isProgrammaticEvent =
            (group.getTag(R.id.heapRadioGroupIsProgrammaticEvent) as? Boolean) ?: false
        group.setTag(R.id.heapRadioGroupIsProgrammaticEvent, false)
        if (isProgrammaticEvent) {
            HeapLogger.debug(
                "Programmatic value change detected on $group. Event will be ignored.",
                ViewAutocaptureSource.INSTANCE.name
            )
            EventSuppressor.suppress(group)
            return
        }
        // Don't capture change events while events on this view are being suppressed
        if (EventSuppressor.isSuppressing(group)) {
            return
        }
        EventSuppressor.suppress()
        if (ViewUtils.shouldIgnore(group) || PageviewState.isBackgroundEvent) {
            return
        }

        // The event describes the checked button, not the group; after clearCheck the checkedId is
        // NO_ID, no view is found, and nothing is captured.
        val radioButton = group.findViewById<RadioButton>(checkedId)
        if (radioButton == null || ViewUtils.shouldIgnore(radioButton)) {
            return
        }

        CaptureUtil.createInteractionEvent()?.let { event: InteractionEvent ->
            event.activeContexts = ActiveContextsRetriever.getActiveContexts()
            event.nodes = ViewUtils.buildAncestryForView(radioButton)
            event.interactionType = InteractionType.CHANGE
            interactionEventHandler.handleInteractionEvent(event)
        }
    }

    fun markCompoundButtonHavingListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    ) {
        if (compoundButton == null || compoundButton is RadioButton) {
            return
        }

        // A null listener stores false, which makes later programmatic marks on this button do
        // nothing.
        compoundButton.setTag(
            R.id.heapCompoundButtonIsListenerSet, onCheckedChangeListener != null
        )
    }


    fun markRadioGroupHavingListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?
    ) {
        radioGroup?.setTag(R.id.heapRadioGroupIsListenerSet, onCheckedChangeListener != null)
    }

    /**
     * If this call should lead to a change event, then mark the RadioGroup
     * as having had a programmatic event that will change its state.
     * If it won't lead to a change event, do nothing
     */
    fun markRadioGroupWithProgrammaticCheckEvent(
        radioGroup: RadioGroup?,
        viewId: Int
    ) {

        if (radioGroup == null) {
            return
        }

        // With button 5 checked, check(5) changes nothing and sets no tag, while check(7) sets the
        // tag if a listener is recorded.
        if (viewId != radioGroup.checkedRadioButtonId) {
            val isListenerSet =
                (radioGroup.getTag(R.id.heapRadioGroupIsListenerSet) as? Boolean) ?: false
            if (isListenerSet) {
                radioGroup.setTag(R.id.heapRadioGroupIsProgrammaticEvent, true)
            }
        }
    }

    /**
     * If this call should lead to a change event, then mark the RadioGroup
     * as having had a programmatic event that will change its state.
     * If it won't lead to a change event, do nothing
     */
    fun markRadioGroupWithProgrammaticClearCheckEvent(radioGroup: RadioGroup?) {

        if (radioGroup == null) {
            return
        }

        // When nothing is checked, clearCheck cannot change the group, so no mark is needed.
        if (RadioGroup.NO_ID != radioGroup.checkedRadioButtonId) {
            val isListenerSet =
                (radioGroup.getTag(R.id.heapRadioGroupIsListenerSet) as? Boolean) ?: false
            if (isListenerSet) {
                radioGroup.setTag(R.id.heapRadioGroupIsProgrammaticEvent, true)
            }
        }
    }

    fun markCompoundButtonWithProgrammaticSetEvent(
        compoundButton: CompoundButton?, checked: Boolean
    ) {
        if (compoundButton == null) {
            return
        }

        // Setting the state a button already has (setChecked(true) on a checked switch or radio
        // button) fires no callback, on the button or its group, so no mark is set that could
        // swallow a later user change.
        if (compoundButton.isChecked == checked) {
            return
        }

        // For a RadioButton the parent group is marked, and a RadioButton whose direct parent is
        // not a RadioGroup marks nothing.
        if (compoundButton is RadioButton) {
            (compoundButton.parent as? RadioGroup)?.let { radioGroup: RadioGroup ->
                val isListenerSet =
                    (radioGroup.getTag(R.id.heapRadioGroupIsListenerSet) as? Boolean) ?: false
                if (isListenerSet) {
                    radioGroup.setTag(R.id.heapRadioGroupIsProgrammaticEvent, true)
                }
            }
        } else {
            val isListenerSet =
                (compoundButton.getTag(R.id.heapCompoundButtonIsListenerSet) as? Boolean)
                    ?: false
            if (isListenerSet) {
                compoundButton.setTag(R.id.heapCompoundButtonIsProgrammaticEvent, true)
            }
        }
    }

    fun markCompoundButtonWithProgrammaticToggleEvent(
        compoundButton: CompoundButton?
    ) {
        if (compoundButton == null) {
            return
        }

        if (compoundButton is RadioButton) {
            // Toggling a RadioButton that is already checked leaves it checked, so the group gets
            // no change to mark.
            if (compoundButton.isChecked) {
                return
            }
            (compoundButton.parent as? RadioGroup)?.let { radioGroup: RadioGroup ->
                val isListenerSet =
                    (radioGroup.getTag(R.id.heapRadioGroupIsListenerSet) as? Boolean) ?: false
                if (isListenerSet) {
                    radioGroup.setTag(R.id.heapRadioGroupIsProgrammaticEvent, true)
                }
            }
        } else {
            // A non-radio toggle always flips the state, so no comparison of the old and new state
            // is needed.
            val isListenerSet =
                (compoundButton.getTag(R.id.heapCompoundButtonIsListenerSet) as? Boolean) ?: false
            if (isListenerSet) {
                compoundButton.setTag(R.id.heapCompoundButtonIsProgrammaticEvent, true)
            }
        }
    }

}
