/*
 * Holds two reusable composable lambdas that serve as text field decoration boxes and draw only
 * the inner text field. Each is created once through composableLambdaInstance, so every caller
 * shares the same instance. Each one folds into its change flags whether the inner field changed.
 * It then either skips, when Compose allows that, or calls the inner field, wrapping that call in
 * trace events while tracing is on.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// A cast to a composable function type checks the arity of the object, which a ComposableLambda
// fails (it is a Function2 before it is a Function3); this cast leaves only the JVM class check.
@Suppress("UNCHECKED_CAST")
private fun <T> ComposableLambda.asComposableFunction(): T = this as T

internal object DefaultDecorationBoxes {
  // Decoration box that only renders the inner text field.
  var stringTextField: @Composable (innerTextField: @Composable () -> Unit) -> Unit =
      composableLambdaInstance(275646929, false) {
          innerTextField: Function2<Composer, Int, Unit>, composer: Composer, changed: Int ->
        var dirty = changed
        // The 0xe bits carry the inner field's change state; when the caller left them at zero,
        // the instance is compared and marked 4 if it changed or 2 if not.
        if ((changed and 0xe) == 0) {
          dirty = dirty or if (composer.changedInstance(innerTextField)) 4 else 2
        }
        // Skips only when the masked flags equal 18 and the composer is skipping; a field marked 4
        // here leaves bit 2 clear, so the masked value cannot be 18 and the body runs.
        if ((dirty and 0x5b) == 18 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(275646929, dirty, -1,
                "io.heap.autocapture.compose.instrumentation.DefaultDecorationBoxes.stringTextField.<anonymous> (DefaultDecorationBoxes.kt:26)")
          }
          // Forwards only the 0xe bits, so the inner field receives just its own change state.
          innerTextField.invoke(composer, 0xe and dirty)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }.asComposableFunction()

  // Decoration box that only renders the inner text field.
  var textFieldValueTextField: @Composable (innerTextField: @Composable () -> Unit) -> Unit =
      composableLambdaInstance(-1465492700, false) {
          innerTextField: Function2<Composer, Int, Unit>, composer: Composer, changed: Int ->
        var dirty = changed
        if ((changed and 0xe) == 0) {
          dirty = dirty or if (composer.changedInstance(innerTextField)) 4 else 2
        }
        if ((dirty and 0x5b) == 18 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-1465492700, dirty, -1,
                "io.heap.autocapture.compose.instrumentation.DefaultDecorationBoxes.textFieldValueTextField.<anonymous> (DefaultDecorationBoxes.kt:53)")
          }
          innerTextField.invoke(composer, 0xe and dirty)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }.asComposableFunction()
}
