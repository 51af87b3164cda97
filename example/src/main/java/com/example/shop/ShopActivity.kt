/*
 * Builds the View screen: one vertical layout of widgets, tagged with the names the host's actions
 * use, plus a container for fragments. Each widget's listener either calls a capture hook first
 * thing, or is registered through an instrument hook in place of the plain setter. The public
 * showFragment, confirmOrder and pickDeliveryDate methods are called by the host to swap fragments
 * and to open the dialogs whose buttons it clicks.
 */
package com.example.shop

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.slider.Slider
import io.heap.autocapture.capture.HeapInstrumentation

/**
 * The View screen. Its code makes the hook calls that the build-time instrumentation inserts:
 * `capture_…` first thing in each listener, `instrument_…` in place of the setters it watches.
 * Each view is tagged with the name that the example's actions use.
 */
class ShopActivity : FragmentActivity() {
  /**
   * Created once, with a generated id, so fragment transactions can target it by id.
   */
  private val container by lazy { FrameLayout(this).apply { id = View.generateViewId() } }

  /**
   * One listener serves both dialog buttons; which tells them apart.
   */
  private val onDialogClick = DialogInterface.OnClickListener { dialog, which ->
    HeapInstrumentation.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate; the Material Slider below needs a
    // MaterialComponents theme.
    setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
    super.onCreate(savedInstanceState)
    val buy = Button(this).apply {
      text = "Buy"
      // The click does nothing but call the capture hook.
      setOnClickListener { HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(it) }
      // Registered through the hook; the listener shows a toast and returns true to consume the
      // long click.
      HeapInstrumentation.instrument_android_view_View_setOnLongClickListener(this) {
        Toast.makeText(context, "Added to your wish list", Toast.LENGTH_SHORT).show()
        true
      }
    }
    val terms = CheckBox(this).apply { text = "I accept the terms" }
    HeapInstrumentation.instrument_android_widget_CompoundButton_setOnCheckedChangeListener(terms) { button, checked ->
      HeapInstrumentation.capture_android_widget_CompoundButton_OnCheckedChangeListener_onCheckedChanged(button, checked)
    }
    // RadioGroup tracks the checked button by id, hence the generated ids; the tags "red" and
    // "blue" are what "radio" actions name.
    val colors = RadioGroup(this).apply {
      listOf("Red", "Blue").forEach { color ->
        addView(RadioButton(context).apply { text = color; tag = color.lowercase(); id = View.generateViewId() })
      }
    }
    HeapInstrumentation.instrument_android_widget_RadioGroup_setOnCheckedChangeListener(colors) { group, checkedId ->
      HeapInstrumentation.capture_android_widget_RadioGroup_OnCheckedChangeListener_onCheckedChanged(group, checkedId)
    }
    val name = EditText(this).apply { hint = "Name on the order" }
    // The watcher does nothing itself; only its registration goes through the hook.
    HeapInstrumentation.instrument_android_widget_TextView_addTextChangedListener(name, object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(s: Editable?) = Unit
    })
    val size = Spinner(this).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf("Small", "Medium", "Large"))
    }
    HeapInstrumentation.instrument_android_widget_Spinner_setOnItemSelectedListener(size, object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only the parent and the selected view are passed; position and id are unused.
        HeapInstrumentation.capture_android_widget_AdapterView_OnItemSelectedListener_onItemSelected(parent, view)
      }

      override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    })
    val volume = SeekBar(this).apply {
      // This listener is set directly, and the hook is called at the start and stop of tracking,
      // not for each progress change.
      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
          HeapInstrumentation.capture_android_widget_SeekBar_OnSeekBarChangeListener_onStartTrackingTouch(seekBar)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
          HeapInstrumentation.capture_android_widget_SeekBar_OnSeekBarChangeListener_onStopTrackingTouch(seekBar)
        }
      })
    }
    // The 0 to 100 range is what the host's "slide" arithmetic assumes; the hook is called after
    // the range is set.
    val slider = Slider(this).apply { valueFrom = 0f; valueTo = 100f }
    HeapInstrumentation.instrument_com_google_android_material_slider_BaseSlider_processAttributes(slider)
    val link = TextView(this).apply {
      text = SpannableString("Read the terms before you buy").apply {
        // The span covers characters 9 to 14 (end exclusive), the word "terms".
        setSpan(object : ClickableSpan() {
          override fun onClick(widget: View) {
            HeapInstrumentation.capture_android_text_style_ClickableSpan_onClick(this, widget)
          }
        }, 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // The map keeps insertion order, which becomes the top-to-bottom layout order; each key
      // becomes the view's tag.
      mapOf("buy" to buy, "terms" to terms, "colors" to colors, "name" to name, "size" to size, "volume" to volume,
        "volume slider" to slider, "link" to link, "fragments" to container).forEach { (tag, view) ->
        view.tag = tag
        addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      }
    })
    // On a restore the fragment comes back with the saved state, so one is added only on first
    // creation.
    if (savedInstanceState == null) showFragment(DetailsFragment())
  }

  /**
   * commitNow finishes the transaction before returning, so the new fragment has started when the
   * host's report runs.
   */
  fun showFragment(fragment: Fragment) =
    supportFragmentManager.beginTransaction().replace(container.id, fragment).commitNow()

  /**
   * show() returns the dialog so the host can click one of its buttons.
   */
  fun confirmOrder(): AlertDialog = AlertDialog.Builder(this).setMessage("Place the order?")
    .setPositiveButton("OK", onDialogClick).setNegativeButton("Cancel", onDialogClick).show()

  /**
   * The month is zero-based, as DatePickerDialog expects; the host subtracts 1 from the script's
   * month.
   */
  fun pickDeliveryDate(year: Int, month: Int, day: Int) = DatePickerDialog(this, { view, y, m, d ->
    HeapInstrumentation.capture_android_app_DatePickerDialog_OnDateSetListener_onDateSet(view, y, m, d)
  }, year, month, day).apply { show() }
}

/** A fragment whose start and stop make the hook calls that the instrumentation inserts. */
open class ShopFragment(private val label: String) : Fragment() {
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    TextView(requireContext()).apply { text = label }

  override fun onStart() {
    super.onStart()
    // The hooks run after super, once the fragment has started or stopped.
    HeapInstrumentation.instrument_androidx_fragment_app_Fragment_onStart(this)
  }

  override fun onStop() {
    super.onStop()
    HeapInstrumentation.instrument_androidx_fragment_app_Fragment_onStop(this)
  }
}

class DetailsFragment : ShopFragment("Details")

class ReviewsFragment : ShopFragment("Reviews")
