/*
 * Checks that taps of many kinds become TOUCH interactions with the tapped view first, its
 * ancestors after it and the activity as page and context. The kinds are button clicks and long
 * clicks, list item clicks and long clicks, a spinner pick, a link span tap and dialog button and
 * item taps. ClickActivity wires each widget so that its callback calls the matching capture hook,
 * or registers its listener through an instrument hook. The expected strings also show how node
 * text is built: at most two children's text, joined by spaces.
 */
package io.heap.autocapture

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import io.heap.autocapture.capture.HeapInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An app screen whose listeners make the hook calls that the build-time instrumentation inserts. */
class ClickActivity : Activity() {
  lateinit var buy: Button
  lateinit var sizes: ListView
  lateinit var spinner: Spinner
  lateinit var terms: TextView
  val link = object : ClickableSpan() {
    override fun onClick(widget: View) {
      HeapInstrumentation.capture_android_text_style_ClickableSpan_onClick(this, widget)
    }
  }
  val dialogListener = DialogInterface.OnClickListener { dialog, which ->
    HeapInstrumentation.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val items = listOf("Small", "Medium", "Large")
    buy = Button(this).apply {
      text = "Buy"
      setOnClickListener { HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(it) }
      // This listener makes no capture call and only returns true. The long press is expected to
      // be captured through the hook that registers it, marked is_long_press=true.
      HeapInstrumentation.instrument_android_view_View_setOnLongClickListener(this) { true }
    }
    sizes = ListView(this).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
      onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
        HeapInstrumentation.capture_android_widget_AdapterView_OnItemClickListener_onItemClick(view)
      }
      // The item long-click listener is registered the same way, so the row's long press comes
      // through the hook.
      HeapInstrumentation.instrument_android_widget_AdapterView_setOnItemLongClickListener(this) { _, _, _, _ -> true }
    }
    spinner = Spinner(this).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
      // Spinner selection is routed through an instrument hook, which lets the SDK tell the
      // spinner's first selection apart from later ones.
      HeapInstrumentation.instrument_android_widget_Spinner_setOnItemSelectedListener(this, object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          HeapInstrumentation.capture_android_widget_AdapterView_OnItemSelectedListener_onItemSelected(parent, view)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
      })
    }
    terms = TextView(this).apply {
      // The span covers indexes 9 to 13 of "Read the terms first", which is the word "terms", and
      // that word alone becomes the node's text.
      text = SpannableString("Read the terms first").apply { setSpan(link, 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(buy)
      addView(sizes)
      addView(spinner)
      addView(terms)
    })
  }
}

@RunWith(RobolectricTestRunner::class)
class ClickCaptureTest : ViewAutocaptureTest() {
  /**
   * Keeps only the first node, cut just before its closing parenthesis.
   */
  private fun firstNode(event: String) = event.substringAfter("nodes=[").substringBefore("), ")

  @Test
  fun clickGivesTheViewItsAncestorsAndThePage() {
    val activity = launch(ClickActivity::class.java).get()
    activity.buy.performClick()

    val click = Recorded.interactions().single()
    // The root LinearLayout's text is "Buy" from the button plus "Small Medium" from the
    // ListView's first two rows. Spinner and terms add nothing because only two children count.
    assertTrue(click, click.startsWith("Recorded interaction TOUCH from android_view_autocapture: nodes=[android.widget.Button(text=\"Buy\"), android.widget.LinearLayout(text=\"Buy Small Medium\"), android.widget.FrameLayout(text=\"Buy Small Medium\", id=android:id/content), "))
    // The last node and the only context are both the activity itself, with empty brackets.
    assertTrue(click, click.contains(", ${ClickActivity::class.java.name}()] contexts=[${ClickActivity::class.java.name}()]"))
  }

  @Test
  fun longClickIsMarkedAsLongPress() {
    val activity = launch(ClickActivity::class.java).get()
    activity.buy.performLongClick()

    val longClick = Recorded.interactions().single()
    assertEquals("android.widget.Button(text=\"Buy\"", firstNode(longClick))
    assertTrue(longClick, longClick.endsWith("properties={is_long_press=true}"))
  }

  @Test
  fun itemClicksAndLongClicksGiveTheRow() {
    val activity = launch(ClickActivity::class.java).get()
    // Child 1 is the "Medium" row. The long click calls the listener directly with that row, as
    // the framework would.
    val row = activity.sizes.getChildAt(1)
    activity.sizes.performItemClick(row, 1, 1)
    idle()
    activity.sizes.onItemLongClickListener.onItemLongClick(activity.sizes, row, 1, 1)

    val (click, longClick) = Recorded.interactions()
    assertEquals("android.widget.TextView(text=\"Medium\", id=android:id/text1", firstNode(click))
    assertTrue(click, click.contains("android.widget.ListView(text=\"Small Medium\")"))
    assertTrue(longClick, longClick.contains("TextView(text=\"Medium\", id=android:id/text1)") && longClick.endsWith("{is_long_press=true}"))
  }

  @Test
  fun spinnerDropsItsFirstSelectionAndCapturesTheNext() {
    val activity = launch(ClickActivity::class.java).get()
    // The spinner's first selection, made at layout, must leave nothing recorded.
    assertEquals(listOf<String>(), Recorded.interactions())

    // The next selection, index 2 ("Large"), is the one captured.
    activity.spinner.setSelection(2)
    idle()

    assertEquals("android.widget.TextView(text=\"Large\", id=android:id/text1", firstNode(Recorded.interactions().single()))
  }

  @Test
  fun linkTapNamesTheLinkText() {
    val activity = launch(ClickActivity::class.java).get()
    activity.link.onClick(activity.terms)

    assertEquals("android.widget.TextView(text=\"terms\"", firstNode(Recorded.interactions().single()))
  }

  @Test
  fun dialogButtonAndListItemTapsGiveTheirViews() {
    val activity = launch(ClickActivity::class.java).get()
    val confirm = AlertDialog.Builder(activity).setMessage("Sure?")
      .setPositiveButton("OK", activity.dialogListener).show()
    idle()
    // The positive button is android:id/button1 in the framework's dialog layout, and its text
    // "OK" names the node.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    val pick = AlertDialog.Builder(activity).setItems(arrayOf("Red", "Blue"), activity.dialogListener).show()
    idle()
    // Tapping the second item gives the "Blue" row, with the dialog's list, whose two rows read
    // "Red Blue", among its ancestors.
    pick.listView.performItemClick(pick.listView.getChildAt(1), 1, 1)
    idle()

    val (button, item) = Recorded.interactions()
    assertEquals("android.widget.Button(text=\"OK\", id=android:id/button1", firstNode(button))
    assertEquals("android.widget.TextView(text=\"Blue\", id=android:id/text1", firstNode(item))
    assertTrue(item, item.contains("RecycleListView(text=\"Red Blue\", id=android:id/select_dialog_listview)"))
  }
}
