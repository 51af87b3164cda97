/*
 * Filters TextFieldValue changes for each recompose scope before passing them to a string gate.
 * The last text seen per scope is kept in a WeakHashMap. Calls are dropped when the scope has no
 * earlier text or the text has not changed, so only real text edits reach the string gate. Calling
 * registerInitialTextFieldValueString first gives the scope a baseline, so its first edit can
 * fire.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.RecomposeScope
import androidx.compose.ui.text.input.TextFieldValue
import java.util.WeakHashMap

public class TextFieldValueTextChangeEventGate(
  private val stringTextChangeEventGate: TextChangeEventGate<String>
) : TextChangeEventGate<TextFieldValue> {
  /**
   * Weak keys let an entry go once its scope is no longer strongly referenced elsewhere.
   */
  public val recomposeScopeToMostRecentTextMap: WeakHashMap<RecomposeScope, String> =
      WeakHashMap<RecomposeScope, String>()

  public fun registerInitialTextFieldValueString(recomposeScope: RecomposeScope, initialText:
      String) {
    val mostRecentText: String? = recomposeScopeToMostRecentTextMap[recomposeScope]
    // Only the first registration is kept, so it never overwrites text that shouldFireEvent has
    // already recorded.
    if (mostRecentText == null) {
      recomposeScopeToMostRecentTextMap.put(recomposeScope, initialText)
    }
  }

  public override fun shouldFireEvent(
    recomposeScope: RecomposeScope,
    currentTimeMs: Long,
    currentTextValue: TextFieldValue
  ): Boolean {
    val mostRecentText: String? = recomposeScopeToMostRecentTextMap[recomposeScope]
    val currentText: String = currentTextValue.text
    // Recorded before the checks, so even an ignored call becomes the baseline for the next one.
    recomposeScopeToMostRecentTextMap.put(recomposeScope, currentText)
    // A scope seen for the first time only records its text, so without registration its first
    // change never fires.
    if (mostRecentText == null) {
      return false
    }
    // Changes that touch only selection or composition leave the text equal and are ignored.
    if (currentText == mostRecentText) {
      return false
    }
    return stringTextChangeEventGate.shouldFireEvent(recomposeScope, currentTimeMs, currentText)
  }
}
