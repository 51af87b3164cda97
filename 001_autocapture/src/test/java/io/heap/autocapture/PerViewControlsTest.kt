/*
 * Checks the per-view controls of ViewAutocaptureSDK (ignoring, redacting and overriding target
 * text). Each control is applied to the Buy button or to its parent before a click, and the test
 * compares the interaction lines that were logged.
 */
package io.heap.autocapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerViewControlsTest : ViewAutocaptureTest() {
  @Test
  fun ignoredViewsAndTheirChildrenAreNotCaptured() {
    val activity = launch(BuyActivity::class.java).get()
    // The ignore is set on the parent, not the button, so an empty list shows that it covers
    // descendants too.
    ViewAutocaptureSDK.ignoreInteractions(activity.buy.parent as android.view.View)
    activity.buy.performClick()

    assertEquals(listOf<String>(), Recorded.interactions())
  }

  @Test
  fun redactedViewsHideTheirOwnAndTheirChildrensText() {
    val activity = launch(BuyActivity::class.java).get()
    ViewAutocaptureSDK.redactText(activity.buy.parent as android.view.View)
    activity.buy.performClick()

    // Redacting the parent masks the button's text and also the LinearLayout's own entry in the
    // node list.
    assertTrue(Recorded.interactions().single().contains("nodes=[android.widget.Button(text=\"****\"), android.widget.LinearLayout(text=\"****\")"))
  }

  @Test
  fun targetTextOverrideReplacesTheTextUntilCleared() {
    val activity = launch(BuyActivity::class.java).get()
    ViewAutocaptureSDK.overrideTargetText(activity.buy, "Purchase")
    activity.buy.performClick()
    // Idling lets the first click be handled while the override is still set.
    idle()
    ViewAutocaptureSDK.clearTargetTextOverride(activity.buy)
    activity.buy.performClick()

    // Interactions come back in click order, so the first shows the override and the second the
    // button's own text.
    val (overridden, cleared) = Recorded.interactions()
    assertTrue(overridden, overridden.contains("nodes=[android.widget.Button(text=\"Purchase\")"))
    assertTrue(cleared, cleared.contains("nodes=[android.widget.Button(text=\"Buy\")"))
  }
}
