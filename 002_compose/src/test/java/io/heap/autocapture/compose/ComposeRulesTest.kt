/*
 * Exercises directly the pieces the Compose capture jobs rest on: the indexed gap buffer, the
 * group-call processor over a ShadowCompositionImpl, the text-change gates, config-driven text and
 * label capture, and bailing on an injected fault. The processor tests feed start, end and skip
 * calls by hand through group and skipped, then read a node's path back. The @After hook clears
 * the fault injector and resets Bailer's private bailed flag through reflection, because that flag
 * is process-wide and would otherwise carry into later tests.
 */
package io.heap.autocapture.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.RecomposeScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.contentsquare.core.statemanager.model.PaConfig
import io.heap.autocapture.compose.instrumentation.HeapInstrumentation
import io.heap.autocapture.compose.instrumentation.StringTextChangeEventGate
import io.heap.autocapture.compose.instrumentation.TextFieldValueTextChangeEventGate
import io.heap.autocapture.compose.instrumentation.instrumentModifierClickable
import io.heap.autocapture.compose.tree.DefaultsGroupTreeNode
import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.ShadowCompositionImpl
import io.heap.autocapture.compose.tree.buffer.GapBuffer.Index
import io.heap.autocapture.compose.tree.buffer.IndexedGapBuffer
import io.heap.autocapture.compose.tree.get
import io.heap.autocapture.compose.tree.processing.CompositionProcessableGroupCallProcessor
import io.heap.autocapture.compose.util.FaultInjector
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.common.bail.Bailer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the Compose jobs rest on: the shadow tree's buffer and groups, the gates, bailing. */
class ComposeRulesTest : ComposeAutocaptureTest() {
  /**
   * A scope whose invalidate does nothing; each instance serves only as the identity that groups
   * are keyed by.
   */
  private class Scope : RecomposeScope {
    override fun invalidate() = Unit
  }

  private val processor = CompositionProcessableGroupCallProcessor(ShadowCompositionImpl())

  /**
   * Opens a restart group under SHOP with the given text and name.hashCode() as key, runs the
   * nested calls, then closes it by the same scope.
   */
  private fun group(scope: Scope, name: String, text: String? = null, content: () -> Unit = {}) {
    processor.afterStartRestartGroup(scope, SHOP, name, text, null, null, name.hashCode())
    content()
    processor.beforeEndRestartGroup(scope)
  }

  /**
   * Skip calls inside a group stand for a group that Compose skipped because its inputs did not
   * change.
   */
  private fun skipped(scope: Scope, name: String) = group(scope, name) {
    processor.beforeSkipToGroupEnd(scope)
    processor.afterSkipToGroupEnd(scope)
  }

  /** The node of [scope] and its ancestors, as "Name:text". */
  private fun path(scope: Scope) =
    processor.buildNodeInfoList(scope, isModifierListener = true).map { "${it.nodeName.substringAfterLast('.')}:${it.text}" }

  @After
  fun unbail() {
    FaultInjector.registeredInjector = null
    Bailer::class.java.getDeclaredField("bailed").run {
      isAccessible = true
      setBoolean(null, false)
    }
  }

  @Test
  fun theGapBufferKeepsOrderAndIndicesThroughEditsAcrossTheGap() {
    val buffer = IndexedGapBuffer<IndexedTreeNode>(4)
    val nodes = List(6) { DefaultsGroupTreeNode(null, it) }
    // Reads the size of every element from logical index 0 to the last.
    fun sizes() = buffer.get(Index.fromLogicalIndex(buffer, 0)..Index.fromLogicalIndex(buffer, buffer.numElements - 1))
      .map { it.size }

    buffer.addAll(nodes.toTypedArray())
    // Six nodes sized 0 to 5. After nodes 1 and 2 are invalidated and one node of size 9 is added,
    // the buffer reads 0, 9, 3, 4, 5, so the new node lands where the invalidated range was.
    buffer.invalidateRange(nodes[1].idx..nodes[2].idx)
    buffer.addAll(arrayOf(DefaultsGroupTreeNode(null, 9)))
    assertEquals(listOf(0, 9, 3, 4, 5), sizes())

    // Inserting four nodes at logical index 0 shifts the rest by four. Node 0 moves from 0 to 4,
    // and nodes 3 to 5 move from 2, 3 and 4 to 6, 7 and 8, so each node's stored index follows its
    // move.
    buffer.addAll(Index.fromLogicalIndex(buffer, 0), Array(4) { DefaultsGroupTreeNode(null, 10 + it) })
    assertEquals(listOf(10, 11, 12, 13, 0, 9, 3, 4, 5), sizes())
    assertEquals(listOf(4, 6, 7, 8), listOf(nodes[0], nodes[3], nodes[4], nodes[5]).map { it.idx.logicalIndex })
  }

  @Test
  fun groupsNestAndAnEndThatMatchesNoOpenGroupIsDropped() {
    val shop = Scope()
    val add = Scope()
    val label = Scope()
    group(shop, "Shop") {
      // A defaults group adds no node, since the path below lists only Label, AddButton and Shop.
      processor.afterStartDefaultsGroup()
      processor.beforeEndDefaultsGroup()
      group(add, "AddButton") {
        // An end for shop while AddButton is the innermost open group matches nothing and is
        // dropped, so the nesting stays intact.
        processor.beforeEndRestartGroup(shop)
        group(label, "Label", "Add")
      }
    }
    assertEquals(listOf("Label:Add", "AddButton:Add", "Shop:Add"), path(label))
  }

  @Test
  fun aGroupThatStartsAgainBeforeItsEndAbandonsTheBatch() {
    val shop = Scope()
    val add = Scope()
    val label = Scope()
    // Shop and AddButton are opened without ends, and AddButton then starts again. Afterwards,
    // Label and AddButton form a path without Shop, and Shop has none.
    processor.afterStartRestartGroup(shop, SHOP, "Shop", null, null, null, 1)
    processor.afterStartRestartGroup(add, SHOP, "AddButton", null, null, null, 2)
    group(add, "AddButton") { group(label, "Label", "Add") }
    processor.beforeEndRestartGroup(shop)
    assertEquals(listOf("Label:Add", "AddButton:Add"), path(label))
    assertEquals(emptyList<String>(), path(shop))
  }

  @Test
  fun recomposingReplacesAGroupsSubtreeKeepsSkippedGroupsAndResizesTheAncestors() {
    val shop = Scope()
    val add = Scope()
    val addLabel = Scope()
    val cart = Scope()
    group(shop, "Shop") {
      group(add, "AddButton") { group(addLabel, "Label", "Add") }
      group(cart, "Cart") { group(Scope(), "Label", "Cart") }
    }
    // In the recomposition AddButton is skipped, so it keeps its old Label subtree while Cart's
    // text changes, and Shop reads "Add Checkout".
    group(shop, "Shop") {
      skipped(add, "AddButton")
      group(cart, "Cart") { group(Scope(), "Label", "Checkout") }
    }
    assertEquals(listOf("Label:Add", "AddButton:Add", "Shop:Add Checkout"), path(addLabel))

    val now = Scope()
    // Recomposing only Cart with an extra label updates Cart to "Checkout now" and carries the
    // change up to Shop.
    group(cart, "Cart") {
      group(Scope(), "Label", "Checkout")
      group(now, "Label", "now")
    }
    assertEquals(listOf("Label:now", "Cart:Checkout now", "Shop:Add Checkout now"), path(now))
  }

  @Test
  fun theTextGatesReportOneEventPerBurstAndIgnoreSelectionOnlyChanges() {
    val field = Scope()
    val other = Scope()
    val strings = StringTextChangeEventGate()
    // "h" at 5000 fires, "he" 800 later does not, and "hel" at 6900 fires again. Another scope
    // fires on its own just 50 later.
    assertTrue(strings.shouldFireEvent(field, 5000, "h"))
    assertFalse(strings.shouldFireEvent(field, 5800, "he"))
    assertTrue(strings.shouldFireEvent(field, 6900, "hel"))
    assertTrue(strings.shouldFireEvent(other, 6950, "x"))

    val values = TextFieldValueTextChangeEventGate(StringTextChangeEventGate())
    // The TextFieldValue gate reports nothing for a scope with no registered initial text.
    assertFalse(values.shouldFireEvent(other, 1000, TextFieldValue("a")))
    values.registerInitialTextFieldValueString(field, "")
    assertTrue(values.shouldFireEvent(field, 1000, TextFieldValue("a", TextRange(1))))
    // The text is still "a" and only the selection moved, so no event fires.
    assertFalse(values.shouldFireEvent(field, 3000, TextFieldValue("a", TextRange(0, 1))))
  }

  @Test
  fun textAndLabelsAreLeftOutWhileTheConfigTurnsTheirCaptureOff() {
    // With text capture off, the first click logs only the label. The config below then turns text
    // on and labels off, so the second click logs only the text.
    Heap.startRecording(app, "test-env", Options(disableTextCapture = true))
    show {
      Instrumented("AddButton") {
        Box(Modifier.testTag("add").instrumentModifierClickable {}) {
          Instrumented("CartIcon", contentDescription = "Cart") {}
          Label("Add")
        }
      }
    }
    click("add")
    val labelsOff = PaConfig.Interaction(enableTextCapture = true, enableAccessibilityLabelCapture = false)
    runBlocking { ComposeAutocaptureSource.INSTANCE.onStartRecording(PaConfig(PaConfig.Autocapture(labelsOff, PaConfig.Pageview(true)))) }
    click("add")
    assertEquals(
      listOf(recorded("USER_CLICK", "$SHOP.AddButton(label=\"Cart\")"), recorded("USER_CLICK", "$SHOP.AddButton(text=\"Add\")")),
      interactions()
    )
  }

  @Test
  fun aFaultInCaptureBailsWhileTheAppKeepsItsHandlersAndAnErrorInAHandlerIsRethrown() {
    var clicks = 0
    show {
      Instrumented("AddButton") { Box(Modifier.testTag("add").instrumentModifierClickable { clicks++ }) {} }
      Instrumented("BrokenButton") { Box(Modifier.testTag("broken").instrumentModifierClickable { error("app fault") }) {} }
    }
    // An exception thrown by the app's own handler propagates out of click and does not bail
    // capture.
    assertThrows(IllegalStateException::class.java) { click("broken") }
    assertFalse(Bailer.hasBailed())

    // The injector throws only for the receive-user-interaction fault, so capture bails on the
    // next click while the handler still runs both times and neither click is logged.
    HeapInstrumentation.addInjectorForTests(object : FaultInjector {
      override fun load(faultType: FaultInjector.Type) = Unit
      override fun enable() = Unit
      override fun inject(faultType: FaultInjector.Type) =
        check(faultType != FaultInjector.Type.RECEIVE_USER_INTERACTION_FAULT) { "injected" }
    })
    click("add")
    click("add")
    assertTrue(Bailer.hasBailed())
    assertEquals(2, clicks)
    assertEquals(listOf(recorded("USER_CLICK", "$SHOP.BrokenButton()")), interactions())
  }
}
