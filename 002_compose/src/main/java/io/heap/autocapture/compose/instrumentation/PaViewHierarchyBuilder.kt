/*
 * Stores what a Compose hierarchy snapshot needs and exposes it as a function that can be called
 * later. Each call reads the ignore state at that moment and delegates to
 * HeapInstrumentation.buildElementNodeList. A failure is logged and becomes a null result.
 */
package io.heap.autocapture.compose.instrumentation

import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.State

import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos

import io.heap.core.logs.HeapLogger

/**
 * Snapshots the Compose view hierarchy for a given [RecomposeScope].
 *
 * The function calls [HeapInstrumentation.buildElementNodeList] to serialise the subtree rooted
 * at [recomposeScope] into a list of [UnifiedAnalyticsCommonProtos.ElementNode] protos.
 */
internal class PaViewHierarchyBuilder(
  private val recomposeScope: RecomposeScope,
  private val composition: ControlledComposition,
  private val isModifierListener: Boolean,
  private val latestIgnore: State<Boolean>,
) : () -> List<UnifiedAnalyticsCommonProtos.ElementNode>? {

  /**
   * Captures the current Compose view hierarchy for [recomposeScope].
   *
   * @return the list of [UnifiedAnalyticsCommonProtos.ElementNode] protos representing the subtree,
   *   or `null` if none is built or if an exception occurs while building it.
   */
  override fun invoke(): List<UnifiedAnalyticsCommonProtos.ElementNode>? {
    return try {
      // latestIgnore is a State, so its value is read when the builder is called, not when it is
      // created.
      HeapInstrumentation.buildElementNodeList(
        recomposeScope,
        composition,
        isModifierListener,
        latestIgnore.value,
      )
    } catch (td: ThreadDeath) {
      // ThreadDeath is rethrown so that a thread being stopped still terminates instead of being
      // caught by the catch-all below.
      throw td
    } catch (t: Throwable) {
      // The log identifies the scope only by its hash code, not by its contents.
      HeapLogger.error(
        "(HeapInstrumentation) Failed to build PA view hierarchy " +
          "for recompose scope ${recomposeScope.hashCode()}: $t",
      )
      null
    }
  }
}
