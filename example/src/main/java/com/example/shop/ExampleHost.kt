/*
 * Runs the example app under Robolectric from a script of user actions and prints what the Heap
 * core logs after each one. run() opens the first screen, then reads the actions, one per line,
 * from the system property. Each line is split into words and dispatched by perform(); report()
 * prints the new "Recorded " log lines. Screens form a stack of ActivityControllers with the
 * showing one last: open() pushes a screen, and "back" pops one and resumes the one below. A
 * failed action throws CannotPerform, which is printed and does not end the run.
 */
package com.example.shop

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.android.material.slider.Slider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The host: Robolectric stands in for Android. The app's process comes up (Robolectric creates
 * the application from the manifest, and the host resolves the SDK's provider, which Android
 * creates at process start), the launcher screen opens, and each of the user's actions is done
 * as a user would, with what the core stand-in records printed after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleHost {
  /**
   * Thrown for actions that cannot be carried out; run() catches it per action so the script
   * continues.
   */
  private class CannotPerform(message: String) : Exception(message)

  private val app = RuntimeEnvironment.getApplication()
  /**
   * The last controller is the screen showing; the first is never removed, since "back" refuses to
   * pop it.
   */
  private val screens = ArrayDeque<ActivityController<out Activity>>()
  /**
   * How many recorded lines have been printed so far, so each report prints only the new ones.
   */
  private var printed = 0

  @Test
  fun run() {
    // The returned type is unused; the call is made before any screen opens, as process start
    // would.
    app.contentResolver.getType(Uri.parse("content://${app.packageName}.heap-view-autocapture"))
    open(Robolectric.buildActivity(ShopActivity::class.java))
    // Prints what startup alone recorded.
    report()
    // An unset property gives an empty script, so only the startup report is printed.
    System.getProperty(ACTIONS).orEmpty().lines().filter { it.isNotBlank() }.forEach { action ->
      println("> $action")
      try {
        // Trimming first keeps leading spaces from producing an empty first word.
        perform(action.trim().split(Regex("\\s+")))
      } catch (e: CannotPerform) {
        println("  cannot: ${e.message}")
      }
      // A report follows every action, including one that could not be performed.
      report()
    }
  }

  private fun perform(words: List<String>) {
    // words[0] always exists because blank lines were filtered out; missing later words throw
    // CannotPerform.
    fun word(index: Int) = words.getOrNull(index) ?: throw CannotPerform("\"${words[0]}\" needs more words")
    fun number(index: Int) = word(index).toIntOrNull() ?: throw CannotPerform("\"${word(index)}\" is not a number")
    when (words[0]) {
      "click" -> shopView<View>(word(1)).performClick()
      "longclick" -> shopView<View>(word(1)).performLongClick()
      "check", "radio" -> shopView<CompoundButton>(word(1)).performClick()
      "type" -> words.drop(2).joinToString(" ").forEach { shopView<EditText>(word(1)).text.append(it) }
      "select" -> shopView<Spinner>(word(1)).run {
        // For a spinner with 3 items the valid range is 0 until 3; "select size 3" is refused with
        // "items 0 to 2".
        if (number(2) !in 0 until count) throw CannotPerform("${word(1)} has items 0 to ${count - 1}")
        setSelection(number(2))
      }
      "seek" -> shopView<SeekBar>(word(1)).run { drag(this, paddingLeft, width - paddingRight, number(2) / max.toFloat()) }
      "slide" -> shopView<Slider>("${word(1)} slider").run {
        // The value becomes a fraction of the slider's range: on a 0 to 100 slider, "slide volume
        // 25" drags to 0.25 of the track.
        drag(this, trackSidePadding, width - trackSidePadding, (number(2) - valueFrom) / (valueTo - valueFrom))
      }
      "link" -> shopView<TextView>("link").let { view ->
        val text = view.text as Spanned
        // Clicks the first ClickableSpan in the link's text.
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(view)
      }
      "dialog" -> shop().confirmOrder().getButton(
        when (word(1)) {
          "ok" -> DialogInterface.BUTTON_POSITIVE
          "cancel" -> DialogInterface.BUTTON_NEGATIVE
          else -> throw CannotPerform("the dialog's buttons are ok and cancel")
        }
      ).performClick()
      "date" -> shop().pickDeliveryDate(number(1), number(2) - 1, number(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      "fragment" -> shop().showFragment(
        when (word(1)) {
          "first" -> DetailsFragment()
          "second" -> ReviewsFragment()
          else -> throw CannotPerform("the fragments are first and second")
        }
      )
      "compose" -> compose(words.drop(1))
      "notify" -> notifyOrderShipped(screens.last().get())
      "tap" -> {
        if (word(1) != "notification") throw CannotPerform("only the notification can be tapped")
        // The notification most recently posted to the shadow NotificationManager.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
          ?: throw CannotPerform("no notification has been posted")
        // send() starts the activity, which openStarted() then picks up and opens as a new screen.
        notification.contentIntent.send()
        openStarted()
      }
      "back" -> {
        if (screens.size == 1) throw CannotPerform("the first screen has nothing behind it")
        // The top screen goes through pause, stop and destroy before the one below restarts and
        // resumes.
        screens.removeLast().pause().stop().destroy()
        screens.last().restart().resume()
      }
      else -> throw CannotPerform("unknown action \"${words[0]}\"")
    }
  }

  private fun compose(words: List<String>) {
    // Compose actions switch to the Compose screen first, opening it over the current screen if
    // needed.
    if (screens.last().get() !is ComposeShopActivity) {
      screens.last().get().startActivity(Intent(app, ComposeShopActivity::class.java))
      openStarted()
    }
    val action = words.getOrNull(0)
    val tag = words.getOrNull(1) ?: throw CannotPerform("say what to $action")
    val node = composeNode(tag)
    when (action) {
      "click", "toggle" -> node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
        ?: throw CannotPerform("$tag can't be clicked")
      "type" -> {
        val field = node.config.getOrNull(SemanticsActions.SetText)?.action ?: throw CannotPerform("$tag is not a text field")
        val text = words.drop(2).joinToString(" ")
        // Sets growing prefixes with 100 ms between them, as typing would: "type query red" sets
        // "r", "re", then "red".
        text.indices.forEach {
          field(AnnotatedString(text.substring(0, it + 1)))
          idle(Duration.ofMillis(100))
        }
      }
      else -> throw CannotPerform("on the Compose screen the actions are click, toggle and type")
    }
  }

  /**
   * Only the View screen has these methods and widgets.
   */
  private fun shop(): ShopActivity = screens.last().get() as? ShopActivity
    ?: throw CannotPerform("the View screen is not showing (say back)")

  /**
   * Finds the first view of type T whose tag equals the action's name.
   */
  private inline fun <reified T : View> shopView(name: String): T =
    findView(shop().window.decorView) { it is T && it.tag == name } as T?
      ?: throw CannotPerform("the View screen has no ${T::class.java.simpleName} \"$name\"")

  /**
   * Depth-first and parent before children, so the first match in layout order wins.
   */
  private fun findView(view: View, matches: (View) -> Boolean): View? = view.takeIf(matches)
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it), matches) } }

  /**
   * Collects every Compose root in the current window, then searches each root's unmerged
   * semantics tree for the test tag, depth-first.
   */
  private fun composeNode(tag: String): SemanticsNode {
    fun find(node: SemanticsNode): SemanticsNode? =
      node.takeIf { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: node.children.firstNotNullOfOrNull(::find)
    fun roots(view: View): List<RootForTest> = listOfNotNull(view as? RootForTest) +
      ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
    return roots(screens.last().get().window.decorView).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
      ?: throw CannotPerform("the Compose screen has nothing tagged \"$tag\"")
  }

  /** A finger put down at [fraction] of the way from [start] to [end], moved there and lifted. */
  private fun drag(view: View, start: Int, end: Int, fraction: Float) {
    // Fractions outside 0 to 1 would land off the track.
    if (fraction !in 0f..1f) throw CannotPerform("the value is out of range")
    val time = SystemClock.uptimeMillis()
    // With start 10, end 110 and fraction 0.25, x is 35.
    val x = start + (end - start) * fraction
    val y = view.height / 2f
    // Down lands one pixel short of x and moves onto it, so the view sees real movement; events
    // are 50 ms apart with the same down time.
    listOf(MotionEvent.ACTION_DOWN to x - 1, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x).forEachIndexed { i, (type, at) ->
      view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50L, type, at, y, 0))
    }
  }

  /** The activity that the app or a notification started, opened over the current screen. */
  private fun openStarted() {
    // Takes the next started intent off the queue; null when nothing was started.
    val intent = shadowOf(app).nextStartedActivity ?: throw CannotPerform("nothing was opened")
    @Suppress("UNCHECKED_CAST")
    open(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent))
  }

  /**
   * Pauses the old screen, sets up the new one through resume, and only then stops the old one, in
   * that order.
   */
  private fun open(controller: ActivityController<out Activity>) {
    screens.lastOrNull()?.pause()
    controller.setup()
    screens.lastOrNull()?.stop()
    screens.addLast(controller)
  }

  private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  /** Lets the app settle (debounces included) and prints what the core stand-in recorded since. */
  private fun report() {
    // 1.5 s of main-looper time lets debounced work fire before lines are collected.
    idle(Duration.ofMillis(1500))
    var lines = recorded()
    // Repeats until a 200 ms real-time wait plus a run of due tasks adds no lines.
    do {
      val count = lines.size
      Thread.sleep(200)
      idle(Duration.ZERO)
      lines = recorded()
    } while (lines.size != count)
    // When no lines are new, the report says so.
    if (lines.size == printed) println("  (nothing recorded)")
    lines.drop(printed).forEach { println("  $it") }
    printed = lines.size
  }

  /**
   * Only log lines tagged "Heap" that begin with "Recorded " count.
   */
  private fun recorded() = ShadowLog.getLogsForTag("Heap").map { it.msg }.filter { it.startsWith("Recorded ") }

  /**
   * main() stores the script under ACTIONS before running the host.
   */
  companion object {
    /** The system property that carries the user's actions, one a line. */
    const val ACTIONS = "example.actions"
  }
}
