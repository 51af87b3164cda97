/*
 * Drives Compose capture end to end with the base class's instrumented wrappers. Each test shows
 * content, acts on tagged semantics nodes, and compares the logged lines with recorded(...)
 * strings. It covers registering, how nodes take their names, ancestors, texts and labels,
 * toggles, text field bursts, HeapIgnore and HeapRedact, semantics capture, the module's semantics
 * key, subcompositions, and the recording and background state.
 */
package io.heap.autocapture.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.viewinterop.AndroidView
import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos.ElementNode
import io.heap.autocapture.compose.instrumentation.HeapInstrumentation
import io.heap.autocapture.compose.instrumentation.instrumentModifierClickable
import io.heap.autocapture.compose.instrumentation.instrumentModifierTestTag
import io.heap.autocapture.compose.instrumentation.instrumentModifierToggleable
import io.heap.autocapture.compose.instrumentation.instrumentSemanticsModifierSemantics
import io.heap.core.Heap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposeCaptureTest : ComposeAutocaptureTest() {
  @Test
  fun registerAddsTheSourceToTheCoreAndDeregisterRemovesIt() {
    show { Instrumented("AddButton") { Box(Modifier.testTag("add").instrumentModifierClickable {}) {} } }
    ComposeAutocaptureSDK.deregister()
    // This click happens while the source is deregistered, so only the second click is logged.
    click("add")
    ComposeAutocaptureSDK.register()
    click("add")
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.AddButton()")), interactions())
  }

  @Test
  fun aClickNamesTheTargetAndItsAncestorsByTheirComposablesWithTheirTexts() {
    var clicks = 0
    val rowContent = {}
    // The expected nodes are the groups enclosing the clicked Box. The Defaults group, the lambda
    // group, CartIcon and the Label groups add no node of their own. Each listed node gathers text
    // and label from the groups beneath it in composition order, so Shop gets "Shop Add" and
    // AddButton gets the label "Cart".
    show {
      Instrumented("Shop") {
        Label("Shop")
        Instrumented("AddButton") {
          Defaults("AddButton") {}
          LambdaGroup(rowContent) {
            Box(Modifier.testTag("add").instrumentModifierClickable { clicks++ }) {
              Instrumented("CartIcon", contentDescription = "Cart") {}
              Label("Add")
            }
          }
        }
      }
    }
    click("add")
    assertEquals(1, clicks)
    assertEquals(
      listOf(recorded("USER_CLICK", "$SHOP.AddButton(text=\"Add\", label=\"Cart\")", "$SHOP.Shop(text=\"Shop Add\")")),
      interactions()
    )
  }

  @Test
  fun aToggleIsCapturedAndReachesTheApp() {
    // The state is backed by mutableStateOf, so the toggle's new value recomposes the Box and is
    // visible to the assertion.
    var dark by mutableStateOf(false)
    show {
      Instrumented("DarkModeSwitch") {
        Box(Modifier.testTag("dark").instrumentModifierToggleable(value = dark) { dark = it }) { Label("Dark mode") }
      }
    }
    click("dark")
    assertTrue(dark)
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.DarkModeSwitch(text=\"Dark mode\")")), interactions())
  }

  @Test
  fun aTextFieldEditGivesOneEventPerBurstOfTyping() {
    var query by mutableStateOf("")
    var note by mutableStateOf(TextFieldValue(""))
    show {
      Instrumented("SearchBar") {
        Label("Search")
        HeapInstrumentation.FoundationBasicTextFieldHeapWrapper(query, { query = it }, Modifier.testTag("query"))
      }
      Instrumented("NoteField") {
        HeapInstrumentation.FoundationBasicTextFieldHeapWrapper(note, { note = it }, Modifier.testTag("note"))
      }
    }
    // Each type call idles 100 ms, so the three edits fall in one burst and log a single CHANGE.
    listOf("h", "he", "hel").forEach { type("query", it) }
    type("note", "hi")
    // A selection-only change on the note field logs nothing, so "hi" accounts for its only
    // CHANGE.
    node("note").config[SemanticsActions.SetSelection].action!!(0, 1, false)
    idle()
    assertEquals("hel", query)
    assertEquals(TextRange(0, 1), note.selection)
    // Neither node carries the typed text: SearchBar's text comes from its Label, and NoteField
    // has none.
    assertEquals(
      listOf(recorded("CHANGE", "$SHOP.SearchBar(text=\"Search\")"), recorded("CHANGE", "$SHOP.NoteField()")),
      interactions()
    )
  }

  @Test
  fun nothingInsideHeapIgnoreIsCaptured() {
    var clicks = 0
    show {
      Instrumented("Promo") {
        HeapIgnore(true) { Box(Modifier.testTag("promo").instrumentModifierClickable { clicks++ }) { Label("50% off") } }
      }
    }
    click("promo")
    // The handler still runs inside HeapIgnore, but nothing is logged.
    assertEquals(1, clicks)
    assertEquals(emptyList<String>(), interactions())
  }

  @Test
  fun textUnderHeapRedactIsMasked() {
    show {
      Instrumented("PaymentCard") {
        Box(Modifier.testTag("card").instrumentModifierClickable {}) {
          Label("Card")
          Redacted(true) { Label("4111 1111 1111 1111") }
        }
      }
    }
    click("card")
    // The redacted label's text is masked and joined after "Card" in the target's text.
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.PaymentCard(text=\"Card ****\")")), interactions())
  }

  @Test
  fun testTagsAndContentDescriptionsReachTheNodesWhenSemanticsCaptureIsOn() {
    // Registering again with semantics capture lets the test tag become id=checkout and the
    // semantics content description become the label.
    ComposeAutocaptureSDK.register(enableSemanticsCapture = true)
    show {
      Instrumented("CheckoutButton") {
        Box(instrumentModifierTestTag(Modifier, "checkout").instrumentModifierClickable {}) {
          Instrumented("CartIcon") { Box(Modifier.instrumentSemanticsModifierSemantics { contentDescription = "Cart" }) {} }
        }
      }
    }
    click("checkout")
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.CheckoutButton(id=checkout, label=\"Cart\")")), interactions())
  }

  @Test
  fun theModulesKeyReadsTheElementPathOfACapturedComposableRootFirst() {
    show {
      Instrumented("Shop") {
        Instrumented("AddButton") { Box(Modifier.testTag("add").instrumentModifierClickable {}) { Label("Add") } }
        HeapIgnore(true) { Instrumented("Promo") { Box(Modifier.testTag("promo").instrumentModifierClickable {}) {} } }
      }
    }
    // Waits for the queued capture jobs so the shadow tree is built before the key is read.
    flush()
    @Suppress("UNCHECKED_CAST")
    val key = HeapComposeAutocaptureModule().getAutocaptureSemanticsPropertyKey() as SemanticsPropertyKey<() -> List<ElementNode>?>
    // The path runs from the root Shop to AddButton, and each element carries the "Add" text found
    // beneath it.
    assertEquals(
      listOf(ElementNode("$SHOP.Shop", "Add", null, null), ElementNode("$SHOP.AddButton", "Add", null, null)),
      node("add").config[key]()
    )
    // A composable under HeapIgnore yields no element path.
    assertNull(node("promo").config[key]())
  }

  @Test
  fun aSubcompositionsNodesHaveTheHostCompositionsAncestors() {
    show {
      Instrumented("Shop") {
        // The remembered context becomes the ComposeView's parent, and interceptRegisterComposer
        // ties the child composer to it, so Sheet's ancestors continue into Shop.
        val context = HeapInstrumentation.instrumentRememberCompositionContext()
        AndroidView(factory = {
          ComposeView(it).apply {
            setParentCompositionContext(context)
            setContent {
              HeapInstrumentation.interceptRegisterComposer(context, currentComposer)
              Instrumented("Sheet") { Box(Modifier.testTag("sheet").instrumentModifierClickable {}) { Label("Sheet") } }
            }
          }
        })
      }
    }
    click("sheet")
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.Sheet(text=\"Sheet\")", "$SHOP.Shop()")), interactions())
  }

  @Test
  fun nothingIsCapturedWhileNotRecordingOrInTheBackground() {
    var clicks = 0
    show { Instrumented("AddButton") { Box(Modifier.testTag("add").instrumentModifierClickable { clicks++ }) {} } }
    Heap.stopRecording()
    // The three clicks happen while stopped, while the activity is in the background, and after it
    // resumes. All three reach the handler, but only the last is logged.
    click("add")
    Heap.startRecording(app, "test-env")
    activity.pause().stop()
    click("add")
    activity.start().resume()
    click("add")
    assertEquals(3, clicks)
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.AddButton()")), interactions())
  }
}
