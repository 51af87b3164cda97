/*
 * Checks the rules that decide whether and how a view event is captured. These are: how long
 * EventSuppressor suppression lasts, ignore and redaction passing from a parent to its
 * descendants, the limits on node text and on ancestry length, and a single bail when capture
 * fails inside the SDK. BrokenButton throws from getTag(key), so any capture that reads its tags
 * fails. The bailed flag that such a failure sets is static and would keep capture quiet in later
 * tests, so it is reset after each one.
 */
package io.heap.autocapture

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.heap.autocapture.capture.HeapInstrumentation
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.control.SuppressKind
import io.heap.core.common.bail.Bailer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A button whose tags can't be read, so any capture on it fails inside the SDK. */
class BrokenButton(context: Context) : Button(context) {
  override fun getTag(key: Int): Any = throw IllegalStateException("broken view")
}

@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest : ViewAutocaptureTest() {
  @After
  fun unbail() = Bailer::class.java.getDeclaredField("bailed").run {
    isAccessible = true
    setBoolean(null, false)
  }

  private fun context() = launch(BuyActivity::class.java).get()

  @Test
  fun suppressionLastsOneLooperTurnExceptDuringAnActivityTransition() {
    val context = context()
    val checkbox = View(context)
    EventSuppressor.suppress(SuppressKind.TEXT_CHANGE)
    EventSuppressor.suppress(checkbox)
    // Suppressing a kind answers true only for that kind: the no-argument check stays false and
    // only the one suppressed view instance reports true.
    assertTrue(EventSuppressor.isSuppressing(SuppressKind.TEXT_CHANGE))
    assertFalse(EventSuppressor.isSuppressing())
    assertTrue(EventSuppressor.isSuppressing(checkbox))
    assertFalse(EventSuppressor.isSuppressing(View(context)))
    // One turn of the looper lifts both the kind suppression and the view suppression.
    idle()
    assertFalse(EventSuppressor.isSuppressing(SuppressKind.TEXT_CHANGE))
    assertFalse(EventSuppressor.isSuppressing(checkbox))

    // Inside an activity transition, a no-argument suppress also covers TEXT_CHANGE and outlives
    // the looper turn; stopping the transition ends it at once, with no idle.
    EventSuppressor.startActivityTransition()
    EventSuppressor.suppress()
    idle()
    assertTrue(EventSuppressor.isSuppressing(SuppressKind.TEXT_CHANGE))
    EventSuppressor.stopActivityTransition()
    assertFalse(EventSuppressor.isSuppressing())
  }

  @Test
  fun ignoreAndRedactionAreInheritedFromAncestors() {
    val context = context()
    val label = TextView(context).apply { text = "Secret" }
    val group = LinearLayout(context).apply { addView(label) }
    val sibling = TextView(context)
    LinearLayout(context).apply { addView(group); addView(sibling) }
    val field = EditText(context)
    val child = TextView(context)
    // field gets a FrameLayout parent but child has none; field is expected to be redacted as an
    // EditText, and child is not.
    FrameLayout(context).apply { addView(field) }

    // Only group is tagged and redacted, yet its child label is both ignored and redacted. Its
    // six-letter "Secret" comes back as the fixed "****", while the untagged sibling is untouched.
    group.tag = "heapIgnoreInteractions"
    ViewUtils.redactTextForView(group)
    assertTrue(ViewUtils.shouldIgnore(label))
    assertFalse(ViewUtils.shouldIgnore(sibling))
    assertEquals("****", ViewUtils.getNodeText(label))
    assertFalse(ViewUtils.shouldRedact(sibling))
    assertTrue(ViewUtils.shouldRedact(field))
    assertFalse(ViewUtils.shouldRedact(child))
  }

  @Test
  fun textIsCutTo64UnitsFromTwoChildrenFourLevelsDeepOnTheFirstFourNodes() {
    val context = context()
    val long = TextView(context).apply { text = "x".repeat(70) }
    // 70 characters are cut to the first 64.
    assertEquals("x".repeat(64), ViewUtils.getNodeText(long))

    fun text(value: String) = TextView(context).apply { text = value }
    val row = LinearLayout(context).apply { addView(text("One")); addView(text("Two")); addView(text("Three")) }
    // Only the first two of the three children add text, joined with one space, so "Three" is
    // dropped.
    assertEquals("One Two", ViewUtils.getNodeText(row))
    var deep: View = text("Deep")
    // level runs from 0 to 4, so at level 3 the frame sits four containers above the TextView and
    // still finds "Deep". After the fifth wrap the text is five levels down and the result is
    // null.
    repeat(5) { level -> deep = FrameLayout(context).apply { addView(deep) }.also { if (level == 3) assertEquals("Deep", ViewUtils.getNodeText(it)) } }
    assertNull(ViewUtils.getNodeText(deep))

    val target = text("Go")
    var top: View = target
    repeat(5) { top = FrameLayout(context).apply { addView(top) } }
    val texts = ViewUtils.buildAncestryForView(target).map { it.text }
    // Ancestry is the target and then its five frames. The frame at index 4 is four levels above
    // "Go", which the check above shows is still reachable. It still gets null, because text is
    // only filled in for the first four nodes.
    assertEquals(listOf("Go", "Go", "Go", "Go", null, null), texts.take(6))
  }

  @Test
  fun ancestryStopsAt30NodesAndEachNodeHasItsOwnBounds() {
    val activity = context()
    val target = Button(activity)
    var top: View = target
    // Forty nested frames, each with one pixel of padding on every side, give an ancestry longer
    // than the cap.
    repeat(40) { top = FrameLayout(activity).apply { setPadding(1, 1, 1, 1); addView(top) } }
    activity.setContentView(top)
    idle()

    val ancestry = ViewUtils.buildAncestryForView(target)
    // The target plus 40 frames would be 41 nodes; the list stops at 30.
    assertEquals(30, ancestry.size)
    assertNotEquals(ancestry[0].boundingBox, ancestry[1].boundingBox)
    // The first frame adds one pixel of padding on the left and one on the right, so its box is
    // the button's width plus 2.
    assertEquals(target.width + 2, ancestry[1].boundingBox!!.width)
  }

  @Test
  fun aFailingCaptureBailsOnceAndCaptureThenStaysQuiet() {
    val broken = BrokenButton(context())
    // The first capture on the broken button fails and bails. The later capture and the
    // ignoreInteractions call must add no second "Capture has stopped" log and no interaction.
    HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(broken)
    assertTrue(Bailer.hasBailed())
    idle()
    HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(broken)
    ViewAutocaptureSDK.ignoreInteractions(broken)

    assertEquals(1, ShadowLog.getLogsForTag("Heap").count { it.msg.startsWith("Capture has stopped") })
    assertEquals(listOf<String>(), Recorded.interactions())
  }
}
