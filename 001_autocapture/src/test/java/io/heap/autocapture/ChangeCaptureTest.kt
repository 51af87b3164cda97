/*
 * Checks the capture of value changes: checkbox toggles, radio picks, date and time dialogs,
 * SeekBar and Material slider drags, and typed text. ChangeActivity registers its listeners
 * through the instrument hooks, and its callbacks call the capture hooks, as an instrumented app
 * would. Each test contrasts a change made by the user with one made in code through an instrument
 * or suppress hook, and expects only the user's change as a CHANGE interaction. Text-like values
 * are expected to come out as "****", and typing only shows up after a debounce.
 */
package io.heap.autocapture

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import io.heap.autocapture.capture.HeapInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Material-themed screen whose listeners make the hook calls that the instrumentation inserts. */
class ChangeActivity : Activity() {
  lateinit var terms: CheckBox
  lateinit var colors: RadioGroup
  lateinit var red: RadioButton
  lateinit var blue: RadioButton
  lateinit var volume: SeekBar
  lateinit var slider: Slider
  lateinit var range: RangeSlider
  lateinit var name: EditText
  /**
   * The listener is a field so tests can call its tracking callbacks directly. Only start and stop
   * tracking reach the SDK, not each progress step.
   */
  val seekListener = object : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
      HeapInstrumentation.capture_android_widget_SeekBar_OnSeekBarChangeListener_onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
      HeapInstrumentation.capture_android_widget_SeekBar_OnSeekBarChangeListener_onStopTrackingTouch(seekBar)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that the Material Slider and RangeSlider below can
    // be built with this activity as their context.
    setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
    super.onCreate(savedInstanceState)
    terms = CheckBox(this).apply { text = "Terms" }
    // Registration goes through the instrument hook rather than setOnCheckedChangeListener, and
    // the listener passes each change on to the capture hook.
    HeapInstrumentation.instrument_android_widget_CompoundButton_setOnCheckedChangeListener(terms) { button, checked ->
      HeapInstrumentation.capture_android_widget_CompoundButton_OnCheckedChangeListener_onCheckedChanged(button, checked)
    }
    // Generated ids give RadioGroup.check and onCheckedChanged a distinct id for each button.
    red = RadioButton(this).apply { text = "Red"; id = View.generateViewId() }
    blue = RadioButton(this).apply { text = "Blue"; id = View.generateViewId() }
    colors = RadioGroup(this).apply { addView(red); addView(blue) }
    HeapInstrumentation.instrument_android_widget_RadioGroup_setOnCheckedChangeListener(colors) { group, checkedId ->
      HeapInstrumentation.capture_android_widget_RadioGroup_OnCheckedChangeListener_onCheckedChanged(group, checkedId)
    }
    volume = SeekBar(this).apply { setOnSeekBarChangeListener(seekListener) }
    // No change listener is set on either slider; this hook on their attributes is the only place
    // the SDK can attach, and the test expects drags on both to be captured.
    slider = Slider(this).also { HeapInstrumentation.instrument_com_google_android_material_slider_BaseSlider_processAttributes(it) }
    // Two values give the range slider two thumbs before the hook sees it.
    range = RangeSlider(this).apply { values = listOf(0f, 1f) }
    HeapInstrumentation.instrument_com_google_android_material_slider_BaseSlider_processAttributes(range)
    name = EditText(this)
    // The watcher does nothing itself, so any text change capture must come from the hook that
    // registers it.
    HeapInstrumentation.instrument_android_widget_TextView_addTextChangedListener(name, object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(s: Editable?) = Unit
    })
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each widget, the sliders above all, spans
      // the screen width that the drag helper moves across.
      listOf(terms, colors, volume, slider, range, name).forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
    })
  }
}

@RunWith(RobolectricTestRunner::class)
class ChangeCaptureTest : ViewAutocaptureTest() {
  /**
   * Keeps the event up to its first node, leaving that node without its closing parenthesis.
   */
  private fun firstNode(event: String) = event.substringBefore("), ")

  /**
   * The drag presses at the centre, moves to 70% of the width and lifts there, at 0, 50 and 100 ms
   * on one height, so the thumb really moves.
   */
  private fun drag(view: View) {
    val time = SystemClock.uptimeMillis()
    val y = view.height / 2f
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, view.width * 0.7f, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.width * 0.7f, y, 0))
  }

  @Test
  fun checkboxChangesByTheUserAreCapturedAndThoseInCodeAreNot() {
    val activity = launch(ChangeActivity::class.java).get()
    // Two user clicks are expected to count. The setChecked(false) and toggle between them go
    // through instrument hooks as changes in code and add nothing. With value capture off, each
    // event has empty properties.
    activity.terms.performClick()
    idle()
    HeapInstrumentation.instrument_android_widget_CompoundButton_setChecked(activity.terms, false)
    HeapInstrumentation.instrument_android_widget_CompoundButton_toggle(activity.terms)
    idle()
    activity.terms.performClick()

    val changes = Recorded.interactions()
    assertEquals(2, changes.size)
    changes.forEach {
      assertEquals("Recorded interaction CHANGE from android_view_autocapture: nodes=[android.widget.CheckBox(text=\"Terms\"", it.substringBefore(")"))
      assertTrue(it, it.endsWith("properties={}"))
    }
  }

  @Test
  fun toggleValueIsAttachedWhereThePerViewOrGlobalSwitchSays() {
    val activity = launch(ChangeActivity::class.java).get()
    // The per-view switch adds is_checked even with the global switch off. With the global switch
    // on, a per-view disable still gives {}, so the per-view setting wins either way.
    ViewAutocaptureSDK.enableToggleValueChangeCapture(activity.terms)
    activity.terms.performClick()
    idle()
    ViewAutocaptureSDK.setShouldCaptureValueOnToggleChangeEvents(true)
    ViewAutocaptureSDK.disableToggleValueChangeCapture(activity.terms)
    activity.terms.performClick()
    // The global switch is put back so later tests start with it off.
    ViewAutocaptureSDK.setShouldCaptureValueOnToggleChangeEvents(false)

    val (enabled, disabled) = Recorded.interactions()
    assertTrue(enabled, enabled.endsWith("properties={is_checked=true}"))
    assertTrue(disabled, disabled.endsWith("properties={}"))
  }

  @Test
  fun radioSelectionByTheUserGivesTheCheckedButtonAndCheckInCodeDoesNot() {
    val activity = launch(ChangeActivity::class.java).get()
    // Red checked in code adds nothing and blue clicked adds Blue. Setting blue, already checked,
    // changes nothing. The click on red adds Red. clearCheck and setChecked(red) in code add
    // nothing, so only Blue then Red remain.
    HeapInstrumentation.instrument_android_widget_RadioGroup_check(activity.colors, activity.red.id)
    idle()
    activity.blue.performClick()
    idle()
    // Checking the button that is already checked changes nothing, so the next pick is the user's.
    HeapInstrumentation.instrument_android_widget_CompoundButton_setChecked(activity.blue, true)
    activity.red.performClick()
    idle()
    HeapInstrumentation.instrument_android_widget_RadioGroup_clearCheck(activity.colors)
    idle()
    HeapInstrumentation.instrument_android_widget_CompoundButton_setChecked(activity.red, true)

    val picked = listOf("Blue", "Red").map { "Recorded interaction CHANGE from android_view_autocapture: nodes=[android.widget.RadioButton(text=\"$it\"" }
    assertEquals(picked, Recorded.interactions().map(::firstNode))
  }

  @Test
  fun dateAndTimePickedInDialogsAreCapturedRedacted() {
    val activity = launch(ChangeActivity::class.java).get()
    // The dialog's positive button is what calls the listener with the picked date. The expected
    // node is the DatePicker with its text shown only as "****".
    val date = DatePickerDialog(activity, { view, year, month, day ->
      HeapInstrumentation.capture_android_app_DatePickerDialog_OnDateSetListener_onDateSet(view, year, month, day)
    }, 2026, 4, 17)
    date.show()
    idle()
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    // The time dialog works the same way, and its event must be a CHANGE with the TimePicker
    // redacted.
    val time = TimePickerDialog(activity, { view, hour, minute ->
      HeapInstrumentation.capture_android_app_TimePickerDialog_OnTimeSetListener_onTimeSet(view, hour, minute)
    }, 9, 30, true)
    time.show()
    idle()
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()

    val (picked, set) = Recorded.interactions()
    assertTrue(picked, picked.contains("nodes=[android.widget.DatePicker(text=\"****\""))
    assertTrue(set, set.contains("nodes=[android.widget.TimePicker(text=\"****\""))
    assertTrue(set, set.startsWith("Recorded interaction CHANGE"))
  }

  @Test
  fun seekBarDragGivesOneChange() {
    val activity = launch(ChangeActivity::class.java).get()
    // Start, a progress change and stop give one change. The second stop after the idle has no
    // start before it and must add nothing, so exactly one event is expected.
    activity.seekListener.onStartTrackingTouch(activity.volume)
    activity.volume.progress = 40
    activity.seekListener.onStopTrackingTouch(activity.volume)
    idle()
    activity.seekListener.onStopTrackingTouch(activity.volume)

    val change = Recorded.interactions().single()
    assertTrue(change, change.startsWith("Recorded interaction CHANGE from android_view_autocapture: nodes=[android.widget.SeekBar("))
  }

  @Test
  fun materialSliderAndRangeSliderDragsAreCapturedUnlessIgnored() {
    val activity = launch(ChangeActivity::class.java).get()
    drag(activity.slider)
    idle()
    drag(activity.range)
    idle()
    // Once both sliders are ignored, the same drags add nothing, leaving the two events from
    // before.
    ViewAutocaptureSDK.ignoreInteractions(activity.slider)
    ViewAutocaptureSDK.ignoreInteractions(activity.range)
    drag(activity.slider)
    idle()
    drag(activity.range)

    val (slide, range) = Recorded.interactions().also { assertEquals(2, it.size) }
    assertTrue(slide, slide.startsWith("Recorded interaction CHANGE from android_view_autocapture: nodes=[com.google.android.material.slider.Slider("))
    assertTrue(range, range.contains("nodes=[com.google.android.material.slider.RangeSlider("))
  }

  @Test
  fun typingGivesOneRedactedChangeAfterTheDebounceAndSetTextInCodeNone() {
    val activity = launch(ChangeActivity::class.java).get()
    "Ada".forEach { activity.name.text.append(it) }
    idleFor(999)
    assertEquals(listOf<String>(), Recorded.interactions())
    idleFor(1)
    HeapInstrumentation.suppress_android_widget_TextView_setText(activity.name, "Bob")
    idleFor(2000)

    assertEquals("Recorded interaction CHANGE from android_view_autocapture: nodes=[android.widget.EditText(text=\"****\"", firstNode(Recorded.interactions().single()))
  }
}
