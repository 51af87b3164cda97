/*
 * Wraps Modifier.semantics so that, inside a tracked composition, the semantics lambda is first
 * run against a recorder to read its test tag and content description. When either value differs
 * from the last one reported, every ProcessableGroupCallProcessor receives it with the recompose
 * scope. The recorded properties are then replayed into the real semantics modifier.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

import io.heap.autocapture.compose.LocalHeapIgnore
import io.heap.autocapture.compose.tree.TrackedSemantics
import io.heap.autocapture.compose.tree.interfaces.ProcessableGroupCallProcessor
import io.heap.autocapture.compose.tree.normalizeContentDescription
import io.heap.autocapture.compose.tree.receiver.SemanticsRecorder

internal class SemanticsComposedModifier(
  private val mergeDescendants: Boolean,
  private val properties: SemanticsPropertyReceiver.() -> Unit,
) {
  @Composable
  operator fun invoke(composed: Modifier): Modifier {
    val ignore = LocalHeapIgnore.current
    // When the ignore flag is set, the plain semantics modifier is returned and nothing is
    // recorded or reported.
    if (ignore) return composed.then(Modifier.semantics(mergeDescendants, properties))

    val composition = currentComposer.composition
    // Without a recompose scope there is nothing to attach an observation to, so the call falls
    // back to the plain modifier.
    val recomposeScope =
      with(HeapInstrumentation) { currentComposer.recomposeScopeOrNullWithDebug("Modifier.semantics") }
        ?: return composed.then(Modifier.semantics(mergeDescendants, properties))

    // Keyed on the composition, so the processor lookup runs once per composition rather than on
    // every recomposition.
    val processors = remember(composition) {
      HeapInstrumentation.getOrCreateProcessorsForComposition(composition)
    }
    val semanticsProcessors = remember(processors) {
      processors.filterIsInstance<ProcessableGroupCallProcessor>()
    }

    if (semanticsProcessors.isEmpty()) {
      return composed.then(Modifier.semantics(mergeDescendants, properties))
    }

    // This will stay around for the lifetime of the `recomposeScope`.
    val last = remember { LastSemanticsState() }
    // Recorded afresh on every composition so it reflects the current properties.
    val replayedSemantics = SemanticsRecorder().also { rec ->
      properties(rec)
    }

    val tag = replayedSemantics.testTag

    val desc = replayedSemantics.contentDescription

    if (tag != null || desc != null) {
      // Passes where both values are null leave the stored values untouched, so a tag going "a",
      // then null, then "a" is reported only once.
      val tagsChanged = last.tag != tag || last.desc != desc
      if (tagsChanged) {
        last.tag = tag
        last.desc = desc

        HeapInstrumentation.executeSafely {
          semanticsProcessors.forEach { processor ->
            processor.onSemanticsObserved(
              recomposeScope,
              TrackedSemantics(
                testTag = tag,
                contentDescription = desc?.run(::normalizeContentDescription),
              ),
            )
          }
        }
      }
    }

    // The snapshot is a remember key, so the semantics modifier is rebuilt only when
    // mergeDescendants or the snapshot changes between compositions.
    val replayedSemanticsSnapshot = replayedSemantics.snapshot()

    return composed.then(
      remember(mergeDescendants, replayedSemanticsSnapshot) {
        Modifier.semantics(
          mergeDescendants,
        ) {
          // Replays the recorded properties instead of running the original lambda a second time.
          replayedSemantics.replayInto(this)
        }
      },
    )
  }
}
