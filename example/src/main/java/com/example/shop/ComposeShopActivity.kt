package com.example.shop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.heap.autocapture.compose.HeapIgnore
import io.heap.autocapture.compose.HeapRedact
import io.heap.autocapture.compose.instrumentation.HeapInstrumentation
import io.heap.autocapture.compose.instrumentation.instrumentModifierClickable
import io.heap.autocapture.compose.instrumentation.instrumentModifierTestTag
import io.heap.autocapture.compose.instrumentation.instrumentModifierToggleable

/** The Compose screen. Its composables are in the shape that the build-time rewriter leaves them. */
class ComposeShopActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { ShopScreen() }
  }
}

internal const val FILE_CLASS = "com.example.shop.ComposeShopActivityKt"

/**
 * What the rewriter makes of a composable function's restart group: it is opened and closed
 * through the hooks, with the text that the function shows. When something read inside changes,
 * the composable that calls it composes again, and with it these hooks.
 */
@Composable
internal inline fun Rewritten(methodName: String, text: String? = null, content: @Composable () -> Unit) {
  val caller = currentRecomposeScope
  val composer = if (text == null) {
    HeapInstrumentation.instrumentStartRestartGroup(currentComposer, methodName.hashCode(), FILE_CLASS, methodName)
  } else {
    HeapInstrumentation.instrumentStartRestartGroupWithTextString(currentComposer, methodName.hashCode(), FILE_CLASS, methodName, text)
  }
  content()
  HeapInstrumentation.instrumentEndRestartGroup(composer, FILE_CLASS, methodName)?.updateScope { _, _ -> caller.invalidate() }
}

@Composable
internal inline fun Label(text: String) = Rewritten("Label", text) { BasicText(text) }

/** Each part keeps its own state, so a change composes that part again and no other. */
@Composable
fun ShopScreen() = Rewritten("ShopScreen") {
  Column {
    AddToCartButton()
    DarkModeSwitch()
    SearchField()
    HeapIgnore(true) {
      Rewritten("PromoBanner") {
        Box(instrumentModifierTestTag(Modifier, "promo").instrumentModifierClickable {}) { Label("Members save 10%") }
      }
    }
    PaymentCard()
  }
}

@Composable
fun AddToCartButton() {
  var inCart by remember { mutableStateOf(0) }
  Rewritten("AddToCartButton") {
    Box(instrumentModifierTestTag(Modifier, "add").instrumentModifierClickable { inCart++ }) { Label("Add to cart ($inCart)") }
  }
}

@Composable
fun DarkModeSwitch() {
  var dark by remember { mutableStateOf(false) }
  Rewritten("DarkModeSwitch") {
    Box(instrumentModifierTestTag(Modifier, "dark").instrumentModifierToggleable(value = dark) { dark = it }) {
      Label(if (dark) "Dark mode: on" else "Dark mode: off")
    }
  }
}

@Composable
fun SearchField() {
  var query by remember { mutableStateOf("") }
  Rewritten("SearchField") {
    Label("Search")
    HeapInstrumentation.FoundationBasicTextFieldHeapWrapper(query, { query = it }, instrumentModifierTestTag(Modifier, "query"))
  }
}

@Composable
fun PaymentCard() = Rewritten("PaymentCard") {
  Box(instrumentModifierTestTag(Modifier, "card").instrumentModifierClickable {}) {
    Label("Pay with")
    RewrittenHeapRedact(true) { Label("4111 1111 1111 1111") }
  }
}

/** HeapRedact, whose own restart group the rewriter opens through the redact hook. */
@Composable
internal inline fun RewrittenHeapRedact(redact: Boolean, noinline content: @Composable () -> Unit) {
  val caller = currentRecomposeScope
  val name = "io.heap.autocapture.compose.HeapRedactKt"
  val composer = HeapInstrumentation.instrumentStartRestartGroupHeapRedact(currentComposer, 1, name, "HeapRedact", redact)
  HeapRedact(redact, content)
  HeapInstrumentation.instrumentEndRestartGroup(composer, name, "HeapRedact")?.updateScope { _, _ -> caller.invalidate() }
}
