/*
 * A click on a button in activity a is expected to come out under the full class names from the
 * class map. This holds for both the tapped node and the context. a and b keep their short names
 * so the map in the mappings file can turn them into the names that the assertions check.
 */
package io.heap.autocapture

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import io.heap.autocapture.capture.HeapInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An activity and a button under the names that an obfuscating build gives them (see heap_class_mappings.txt). */
@Suppress("ClassName")
class a : Activity() {
  /**
   * Created lazily, so the button takes the activity as its context on first use in onCreate.
   */
  val pay by lazy { b(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    pay.setOnClickListener { HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(it) }
    setContentView(pay)
  }
}

@Suppress("ClassName")
class b(context: Context) : Button(context) {
  init {
    text = "Pay"
  }
}

@RunWith(RobolectricTestRunner::class)
class DeobfuscationTest : ViewAutocaptureTest() {
  @Test
  fun eventNodeNamesAndContextsComeOutDeobfuscated() {
    launch(a::class.java).get().pay.performClick()

    val click = Recorded.interactions().single()
    // The first node is the button b under its full name, with its "Pay" text kept.
    assertEquals("com.example.shop.PayButton(text=\"Pay\")", click.substringAfter("nodes=[").substringBefore(", "))
    // The only context is the activity a, likewise under its full name.
    assertEquals("[com.example.shop.CheckoutActivity()]", click.substringAfter("contexts=").substringBefore(" properties"))
  }
}
