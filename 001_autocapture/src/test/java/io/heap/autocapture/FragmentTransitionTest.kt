/*
 * Checks that fragments shown and hidden in a FragmentActivity are reported as component
 * transitions after a delay, and that shown fragments join the contexts of later events.
 * TrackedFragment calls the instrument hooks after its own onStart and onStop, and
 * FragmentHostActivity swaps fragments into one container with commitNow. The expected order is
 * the first fragment shown, then a click, then the swap to the second fragment, with the host
 * activity as page.
 */
package io.heap.autocapture

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.heap.autocapture.capture.HeapInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fragments that make the lifecycle hook calls that the instrumentation inserts. */
open class TrackedFragment(private val label: String) : Fragment() {
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    TextView(requireContext()).apply { text = label }

  override fun onStart() {
    super.onStart()
    // The hook runs after super.onStart, once the fragment has started.
    HeapInstrumentation.instrument_androidx_fragment_app_Fragment_onStart(this)
  }

  override fun onStop() {
    super.onStop()
    HeapInstrumentation.instrument_androidx_fragment_app_Fragment_onStop(this)
  }
}

class FirstFragment : TrackedFragment("First")

class SecondFragment : TrackedFragment("Second")

class FragmentHostActivity : FragmentActivity() {
  val container by lazy { FrameLayout(this).apply { id = View.generateViewId() } }
  val next by lazy {
    Button(this).apply {
      text = "Next"
      setOnClickListener { HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(it) }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LinearLayout(this).apply { addView(next); addView(container) })
  }

  /**
   * commitNow runs the swap synchronously, so the old fragment's onStop and the new one's onStart
   * have run before it returns.
   */
  fun show(fragment: Fragment) = supportFragmentManager.beginTransaction().replace(container.id, fragment).commitNow()
}

@RunWith(RobolectricTestRunner::class)
class FragmentTransitionTest : ViewAutocaptureTest() {
  @Test
  fun shownAndHiddenFragmentsAreTrackedAfterTheDebounceAndAreInEveryEventsContexts() {
    val activity = launch(FragmentHostActivity::class.java).get()
    val host = FragmentHostActivity::class.java.name
    val first = FirstFragment::class.java.name
    activity.show(FirstFragment())
    idle()
    // At 99 ms after the show there is still no transition, and one more millisecond brings it, so
    // the delay is 100 ms.
    idleFor(99)
    assertEquals(listOf<String>(), Recorded.events().filter { "transition" in it })
    idleFor(1)
    // The click after the first fragment is shown carries that fragment first and the host second
    // as its contexts.
    activity.next.performClick()
    idle()
    activity.show(SecondFragment())
    idle()
    idleFor(100)

    // Pageview events are dropped, leaving exactly the transition, the click and the swap in that
    // order.
    val (shown, click, swapped) = Recorded.events().filterNot { "pageview" in it }
    assertEquals("Recorded component transition from android_view_autocapture: shown=[$first()] hidden=[] contexts=[$first(), $host()] page=$host", shown)
    assertTrue(click, click.endsWith("contexts=[$first(), $host()] properties={}"))
    // The swap reports the second fragment as shown and the first as hidden in one event.
    assertTrue(swapped, swapped.contains("shown=[${SecondFragment::class.java.name}()] hidden=[$first()]"))
  }
}
