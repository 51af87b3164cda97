/*
 * Routes Android widget events and widget setter calls into the autocapture handlers, while
 * leaving the host app's own behaviour unchanged. Methods starting with capture_ pass arguments
 * from a listener callback to one of four lazily built handlers. Methods starting with instrument_
 * and suppress_ make the requested platform call themselves and add capture bookkeeping before or
 * after it. Each host call runs outside runUnsafe, and any failure there is logged and rethrown,
 * so the caller sees the same exception it otherwise would. All handlers share one
 * InteractionEventHandler, and the fragment lifecycle hooks all report to the single
 * FragmentState.INSTANCE.
 */
package io.heap.autocapture.capture

import android.content.DialogInterface
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import androidx.fragment.app.Fragment

import io.heap.autocapture.ViewAutocaptureSource
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.handler.CheckableCaptureHandler
import io.heap.autocapture.capture.handler.ClickCaptureHandler
import io.heap.autocapture.capture.handler.TextChangeCaptureHandler
import io.heap.autocapture.capture.handler.ValueChangeCaptureHandler
import io.heap.autocapture.capture.util.FragmentState
import io.heap.autocapture.capture.util.FragmentUtils
import io.heap.autocapture.capture.util.FragmentWrapperImpl
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.control.SuppressKind
import io.heap.autocapture.util.runUnsafe
import io.heap.core.logs.HeapLogger

/**
 * Covers parameters kept only to match the platform signatures, such as hidden and isVisibleToUser
 * in the fragment hooks, which this code never reads.
 */
@Suppress("UNUSED_PARAMETER")
object HeapInstrumentation {

    /**
     * Each lazy handler below reads this value once, when it is first built, and keeps that value.
     * Assigning a new InteractionEventHandler after a handler has been built does not reach that
     * handler, so any replacement must be assigned before the first capture or instrument call.
     */
    internal var interactionEventHandler: InteractionEventHandler = SimpleInteractionEventHandler()

    /**
     * The default lazy is synchronized, so concurrent first calls from different threads still
     * build only one handler of each kind.
     */
    private val clickCaptureHandler: ClickCaptureHandler by lazy { ClickCaptureHandler(interactionEventHandler) }
    private val textChangeCaptureHandler: TextChangeCaptureHandler by lazy { TextChangeCaptureHandler(interactionEventHandler) }
    private val checkableCaptureHandler: CheckableCaptureHandler by lazy { CheckableCaptureHandler(interactionEventHandler) }
    private val valueChangeCaptureHandler: ValueChangeCaptureHandler by lazy { ValueChangeCaptureHandler(interactionEventHandler) }

    /**
     * The clicked view is passed as received, even when it is null, and the handler decides what
     * to record.
     */
    @JvmStatic
    fun capture_android_view_View_OnClickListener_onClick(view: View?) {
        runUnsafe {
            clickCaptureHandler.captureClick(view)
        }
    }

    /**
     * The host's listener is set first, as with the other instrument hooks; the proxy that
     * captures consumed long clicks then takes its place.
     */
    @JvmStatic
    fun instrument_android_view_View_setOnLongClickListener(view: View?, onLongClickListener: View.OnLongClickListener?) {
        // If view is null, the !! throws NullPointerException. That exception, like any exception
        // from the platform setter, is logged and rethrown, so host code fails at the same point
        // it would without this hook.
        try {
            view!!.setOnLongClickListener(onLongClickListener)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking View.setOnLongClickListener(View.OnLongClickListener) for View ($view) and View.OnLongClickListener ($onLongClickListener). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }

        // Runs only after the host listener is installed. A null onLongClickListener is still
        // passed through to the handler.
        runUnsafe {
            clickCaptureHandler.unsafeReplaceOnLongClickListener(view, onLongClickListener)
        }
    }

    @JvmStatic
    fun instrument_android_widget_AdapterView_setOnItemLongClickListener(adapterView: AdapterView<*>?,
                                                                         onItemLongClickListener: AdapterView.OnItemLongClickListener?) {
        // Same order as for View long clicks: the host listener is installed first, and then the
        // handler replaces it with its own.
        try {
            adapterView!!.onItemLongClickListener = onItemLongClickListener
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking AdapterView.setOnItemLongClickListener(AdapterView.OnItemLongClickListener) for AdapterView ($adapterView) and AdapterView.OnItemLongClickListener ($onItemLongClickListener). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }

        runUnsafe {
            clickCaptureHandler.unsafeReplaceOnItemLongClickListener(adapterView, onItemLongClickListener)
        }
    }

    /**
     * Unlike item clicks, the selection path passes both the AdapterView and the selected view.
     */
    @JvmStatic
    fun capture_android_widget_AdapterView_OnItemSelectedListener_onItemSelected(adapterView: AdapterView<*>?, view: View?) {
        runUnsafe {
            clickCaptureHandler.captureOnItemSelected(adapterView, view)
        }
    }

    /**
     * Item clicks reuse the plain View click path and drop the AdapterView, so they are recorded
     * from the clicked row view alone.
     */
    @JvmStatic
    fun capture_android_widget_AdapterView_OnItemClickListener_onItemClick(view: View?) {
        runUnsafe {
            clickCaptureHandler.captureClick(view)
        }
    }

    /**
     * The span is passed together with its host view, whereas plain clicks pass only the view.
     */
    @JvmStatic
    fun capture_android_text_style_ClickableSpan_onClick(span: ClickableSpan?, view: View?) {
        runUnsafe {
            clickCaptureHandler.captureSpanClick(span, view)
        }
    }

    /**
     * whichButton is passed on unchanged. For dialog buttons the platform sends negative constants
     * such as DialogInterface.BUTTON_POSITIVE (-1), while list dialogs send the item index
     * starting at 0.
     */
    @JvmStatic
    fun capture_android_content_DialogInterface_OnClickListener_onClick(dialog: DialogInterface?, whichButton: Int) {
        runUnsafe {
            clickCaptureHandler.captureDialogViewClick(dialog, whichButton)
        }
    }

    @JvmStatic
    fun capture_android_widget_CompoundButton_OnCheckedChangeListener_onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        runUnsafe {
            checkableCaptureHandler.captureCompoundButtonChange(buttonView, isChecked)
        }
    }

    @JvmStatic
    fun capture_android_widget_RadioGroup_OnCheckedChangeListener_onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        runUnsafe {
            checkableCaptureHandler.captureRadioGroupChange(group, checkedId)
        }
    }

    /**
     * The month is passed as the platform delivers it, which is zero-based. For example, a date
     * picked in the third month arrives here as month 2, and no adjustment is made before the
     * handler.
     */
    @JvmStatic
    fun capture_android_app_DatePickerDialog_OnDateSetListener_onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        runUnsafe {
            valueChangeCaptureHandler.captureOnDateChanged(view, year, month, dayOfMonth)
        }
    }

    @JvmStatic
    fun capture_android_app_TimePickerDialog_OnTimeSetListener_onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        runUnsafe {
            valueChangeCaptureHandler.captureOnTimeChanged(view, hourOfDay, minute)
        }
    }

    /**
     * Starting a drag only flags the bar. This file calls the capture method only at
     * onStopTrackingTouch, so a drag from 10 to 40 reaches capture once, at the stop, rather than
     * once per progress step.
     */
    @JvmStatic
    fun capture_android_widget_SeekBar_OnSeekBarChangeListener_onStartTrackingTouch(seekBar: SeekBar?) {
        runUnsafe {
            valueChangeCaptureHandler.flagSeekBarTrackingStart(seekBar)
        }
    }

    @JvmStatic
    fun capture_android_widget_SeekBar_OnSeekBarChangeListener_onStopTrackingTouch(seekBar: SeekBar?) {
        runUnsafe {
            valueChangeCaptureHandler.captureSeekBarValueChanged(seekBar)
        }
    }

    /**
     * Suppression is requested before the text is set because setText notifies TextWatchers
     * synchronously. The mark is therefore already in place when watchers fire during this call.
     * Every setText overload below uses the same order.
     */
    @JvmStatic
    fun suppress_android_widget_TextView_setText(view: TextView?, text: CharSequence?) {
        runUnsafe {
            EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
        }
        try {
            view!!.text = text
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.setText(CharSequence) for TextView ($view) and CharSequence ($text). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    @JvmStatic
    fun suppress_android_widget_TextView_setText(view: TextView?, text: CharSequence?, bufferType: TextView.BufferType?) {
        runUnsafe {
            EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
        }
        try {
            view!!.setText(text, bufferType)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.setText(CharSequence, BufferType) for TextView ($view), CharSequence ($text), and BufferType ($bufferType). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * start and length index into the array, and values out of range throw from the platform into
     * the catch below. Suppression has already been requested even when setText then throws.
     */
    @JvmStatic
    fun suppress_android_widget_TextView_setText(view: TextView?, text: CharArray?, start: Int, length: Int) {
        runUnsafe {
            EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
        }
        try {
            view!!.setText(text, start, length)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.setText(CharArray, Int, Int) for TextView ($view), CharArray ($text), start Int ($start), and length Int ($length). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * This Int is a string resource id, not a number to display.
     */
    @JvmStatic
    fun suppress_android_widget_TextView_setText(view: TextView?, text: Int) {
        runUnsafe {
            EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
        }
        try {
            view!!.setText(text)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.setText(Int) for TextView ($view) and Int ($text). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    @JvmStatic
    fun suppress_android_widget_TextView_setText(view: TextView?, text: Int, bufferType: TextView.BufferType?) {
        runUnsafe {
            EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
        }
        try {
            view!!.setText(text, bufferType)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.setText(Int, BufferType) for TextView ($view), Int ($text), and BufferType ($bufferType). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * Capture setup runs after the host watcher is added, so it is skipped whenever the host call
     * throws. A null textWatcher is passed to the platform call as-is.
     */
    @JvmStatic
    fun instrument_android_widget_TextView_addTextChangedListener(textView: TextView?, textWatcher: TextWatcher?) {
        try {
            textView!!.addTextChangedListener(textWatcher)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking TextView.addTextChangedListener(TextWatcher) for TextView ($textView) and TextWatcher ($textWatcher). Rethrowing exception.Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }

        runUnsafe {
            textChangeCaptureHandler.setupTextChangeCapture(textView)
        }
    }

    /**
     * The handler is told about the listener even when the listener is null.
     */
    @JvmStatic
    fun instrument_android_widget_CompoundButton_setOnCheckedChangeListener(compoundButton: CompoundButton?,
                                                                            onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?) {
        try {
            compoundButton!!.setOnCheckedChangeListener(onCheckedChangeListener)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking CompoundButton.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener) for CompoundButton ($compoundButton) and CompoundButton.OnCheckedChangeListener ($onCheckedChangeListener). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }

        runUnsafe {
            checkableCaptureHandler.markCompoundButtonHavingListener(compoundButton, onCheckedChangeListener)
        }
    }

    /**
     * The programmatic mark is set before setChecked because the platform calls
     * OnCheckedChangeListener from inside setChecked when the state changes, so the capture hook
     * for that callback runs with the mark already present. Setting checked to its current value
     * produces no callback at all.
     */
    @JvmStatic
    fun instrument_android_widget_CompoundButton_setChecked(compoundButton: CompoundButton?, checked: Boolean) {
        runUnsafe {
            checkableCaptureHandler.markCompoundButtonWithProgrammaticSetEvent(compoundButton, checked)
        }

        try {
            compoundButton!!.isChecked = checked
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking CompoundButton.setChecked(Boolean) for CompoundButton ($compoundButton) and Boolean value ($checked). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * toggle flips the state through the same listener path as setChecked, so the mark again comes
     * first.
     */
    @JvmStatic
    fun instrument_android_widget_CompoundButton_toggle(compoundButton: CompoundButton?) {
        runUnsafe {
            checkableCaptureHandler.markCompoundButtonWithProgrammaticToggleEvent(compoundButton)
        }

        try {
            compoundButton!!.toggle()
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking CompoundButton.toggle() for CompoundButton ($compoundButton). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * Same order as the CompoundButton setter: the host call first, then the handler is told.
     */
    @JvmStatic
    fun instrument_android_widget_RadioGroup_setOnCheckedChangeListener(radioGroup: RadioGroup?,
                                                                        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?) {
        try {
            radioGroup!!.setOnCheckedChangeListener(onCheckedChangeListener)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking RadioGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener) for RadioGroup ($radioGroup) and RadioGroup.OnCheckedChangeListener ($onCheckedChangeListener). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }

        runUnsafe {
            checkableCaptureHandler.markRadioGroupHavingListener(radioGroup, onCheckedChangeListener)
        }
    }

    /**
     * On the platform side, check(-1) clears the selection. A viewId of -1 therefore reaches the
     * handler as a check event, even though it acts like clearCheck.
     */
    @JvmStatic
    fun instrument_android_widget_RadioGroup_check(radioGroup: RadioGroup?, viewId: Int) {
        runUnsafe {
            checkableCaptureHandler.markRadioGroupWithProgrammaticCheckEvent(radioGroup, viewId)
        }

        try {
            radioGroup!!.check(viewId)
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking RadioGroup.check(int) for RadioGroup ($radioGroup) and int/viewId ($viewId). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * clearCheck can fire OnCheckedChangeListener with checkedId -1 during the call, so the mark
     * is placed before it.
     */
    @JvmStatic
    fun instrument_android_widget_RadioGroup_clearCheck(radioGroup: RadioGroup?) {
        runUnsafe {
            checkableCaptureHandler.markRadioGroupWithProgrammaticClearCheckEvent(radioGroup)
        }

        try {
            radioGroup!!.clearCheck()
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking RadioGroup.clearCheck() for RadioGroup ($radioGroup). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    /**
     * Only the view is received here, and there is no host call to make. The handler attaches its
     * own listener to the slider.
     */
    @JvmStatic
    fun instrument_com_google_android_material_slider_BaseSlider_processAttributes(view: View?) {
        runUnsafe {
            valueChangeCaptureHandler.addSliderListener(view)
        }
    }

    /**
     * A Spinner reports its current selection to a newly set OnItemSelectedListener after layout,
     * without any user action. The tag is placed before the listener is installed, so it is
     * already present when that call arrives.
     */
    @JvmStatic
    fun instrument_android_widget_Spinner_setOnItemSelectedListener(spinner: Spinner?, listener: AdapterView.OnItemSelectedListener?) {
        runUnsafe {
            clickCaptureHandler.tagSpinnerToIgnoreFirstListenerEvent(spinner)
        }

        try {
            spinner!!.onItemSelectedListener = listener
        } catch (t: Throwable) {
            HeapLogger.error(
                    "User-caused error invoking Spinner.setOnItemSelectedListener(OnItemSelectedListener) for Spinner ($spinner) and OnItemSelectedListener ($listener). Rethrowing exception. Check your code.",
                    ViewAutocaptureSource.sourceInfo.name)
            throw t
        }
    }

    // Androidx Fragment
    @JvmStatic
    fun instrument_androidx_fragment_app_Fragment_onStart(fragment: Fragment?) {
        // Null fragments are skipped. Each call wraps the fragment in a new FragmentWrapperImpl,
        // while the state lives in the shared FragmentState.INSTANCE, so the wrapper objects
        // differ between onStart and onStop for the same fragment.
        runUnsafe {
            if (fragment != null) {
                FragmentUtils.handleFragmentStart(FragmentState.INSTANCE, FragmentWrapperImpl(fragment))
            }
        }
    }

    @JvmStatic
    fun instrument_androidx_fragment_app_Fragment_onStop(fragment: Fragment?) {
        runUnsafe {
            if (fragment != null) {
                FragmentUtils.handleFragmentStop(FragmentState.INSTANCE, FragmentWrapperImpl(fragment))
            }
        }
    }

    /**
     * Only the wrapper is passed, so the hidden flag itself never reaches FragmentUtils.
     */
    @JvmStatic
    fun instrument_androidx_fragment_app_Fragment_onHiddenChanged(fragment: Fragment?, hidden: Boolean) {
        runUnsafe {
            if (fragment != null) {
                FragmentUtils.handleFragmentOnHiddenChanged(FragmentState.INSTANCE, FragmentWrapperImpl(fragment))
            }
        }
    }

    /**
     * Likewise, isVisibleToUser is not forwarded, and only the fragment wrapper and shared state
     * reach FragmentUtils.
     */
    @JvmStatic
    fun instrument_androidx_fragment_app_Fragment_setUserVisibleHint(fragment: Fragment?, isVisibleToUser: Boolean) {
        runUnsafe {
            if (fragment != null) {
                FragmentUtils.handleFragmentSetUserVisibleHint(FragmentState.INSTANCE, FragmentWrapperImpl(fragment))
            }
        }
    }

    /**
     * Calls suppress with no kind, unlike the setText hooks, which pass SuppressKind.TEXT_CHANGE.
     * It is public, so host code can request suppression directly.
     */
    @JvmStatic
    fun suppressEvents() {
        runUnsafe { EventSuppressor.suppress() }
    }
}
