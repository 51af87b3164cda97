package io.heap.autocapture.compose

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.heap.autocapture.compose.instrumentation.HeapInstrumentation
import io.heap.core.Heap
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The file class that the composables of these tests are named by. */
const val SHOP = "com.example.shop.ShopKt"

/**
 * A composable as the build-time rewriter leaves it: its restart group opened and closed through
 * the hooks, with the text or content description it shows. When something read inside changes,
 * the composable that calls it composes again, and with it these hooks.
 */
@Composable
inline fun Instrumented(
  methodName: String,
  text: String? = null,
  contentDescription: String? = null,
  content: @Composable () -> Unit
) {
  val caller = currentRecomposeScope
  val composer = when {
    text != null ->
      HeapInstrumentation.instrumentStartRestartGroupWithTextString(currentComposer, methodName.hashCode(), SHOP, methodName, text)
    contentDescription != null ->
      HeapInstrumentation.instrumentStartRestartGroupWithContentDescription(
        currentComposer, methodName.hashCode(), SHOP, methodName, contentDescription
      )
    else -> HeapInstrumentation.instrumentStartRestartGroup(currentComposer, methodName.hashCode(), SHOP, methodName)
  }
  content()
  HeapInstrumentation.instrumentEndRestartGroup(composer, SHOP, methodName)?.updateScope { _, _ -> caller.invalidate() }
}

/** A composable lambda's restart group, as the rewriter reports it with the lambda object. */
@Composable
inline fun LambdaGroup(block: Any, content: @Composable () -> Unit) {
  val caller = currentRecomposeScope
  val composer = HeapInstrumentation.instrumentStartRestartGroupWithLambdaObject(currentComposer, block.hashCode(), block)
  content()
  HeapInstrumentation.instrumentEndRestartGroupWithLambdaObject(composer, block)?.updateScope { _, _ -> caller.invalidate() }
}

/** The defaults group in which a composable works out its default arguments. */
@Composable
inline fun Defaults(methodName: String, content: @Composable () -> Unit) {
  HeapInstrumentation.instrumentStartDefaults(currentComposer, SHOP, methodName)
  content()
  HeapInstrumentation.instrumentEndDefaults(currentComposer, SHOP, methodName)
}

@Composable
inline fun Label(text: String) = Instrumented("Label", text) { BasicText(text) }

/** HeapRedact, with its restart group opened through the redact hook as the rewriter routes it. */
@Composable
inline fun Redacted(redact: Boolean, noinline content: @Composable () -> Unit) {
  val caller = currentRecomposeScope
  val name = "io.heap.autocapture.compose.HeapRedactKt"
  val composer = HeapInstrumentation.instrumentStartRestartGroupHeapRedact(currentComposer, 1, name, "HeapRedact", redact)
  HeapRedact(redact, content)
  HeapInstrumentation.instrumentEndRestartGroup(composer, name, "HeapRedact")?.updateScope { _, _ -> caller.invalidate() }
}

/**
 * Registers the Compose module and starts recording, as an app does, shows content in a
 * ComponentActivity, acts on its semantics nodes and reads what the core stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ComposeAutocaptureTest {
  val app = RuntimeEnvironment.getApplication()
  lateinit var activity: ActivityController<ComponentActivity>

  @Before
  fun startAutocapture() {
    ComposeAutocaptureSDK.register()
    Heap.startRecording(app, "test-env")
  }

  @After
  fun stopAutocapture() {
    if (::activity.isInitialized) activity.pause().stop().destroy()
    idle()
    Heap.stopRecording()
    ComposeAutocaptureSDK.deregister()
  }

  fun show(content: @Composable () -> Unit) {
    activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    activity.get().setContent(content = content)
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

  /** The node tagged [tag], in the activity's composition or in one that a view inside it holds. */
  fun node(tag: String): SemanticsNode {
    fun roots(view: View): List<RootForTest> = listOfNotNull(view as? RootForTest) +
      ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
    fun find(node: SemanticsNode): SemanticsNode? =
      node.takeIf { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: node.children.firstNotNullOfOrNull(::find)
    return roots(activity.get().window.decorView).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
  }

  /** Taps [tag] and waits for its capture job, which reads the recording state when it runs. */
  fun click(tag: String) {
    node(tag).config[SemanticsActions.OnClick].action!!()
    idle()
    flush()
  }

  fun type(tag: String, text: String) {
    node(tag).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    idle()
  }

  /** Waits for the capture jobs queued so far to run. */
  fun flush() {
    val done = CountDownLatch(1)
    HeapInstrumentation.executeSafely { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS))
  }

  fun interactions(): List<String> {
    flush()
    return ShadowLog.getLogsForTag("Heap").map { it.msg }.filter { it.startsWith("Recorded interaction") }
  }

  /** What the stand-in records for an interaction on the first of [nodes], the others its ancestors. */
  fun recorded(type: String, vararg nodes: String) =
    "Recorded interaction $type from android_compose_autocapture: nodes=[${nodes.joinToString()}] contexts=[]"
}
