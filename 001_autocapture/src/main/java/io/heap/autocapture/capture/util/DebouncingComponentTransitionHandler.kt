/*
 * Collapses bursts of fragment-set notifications into one run on the main thread 100 ms after the
 * last one. That run compares a stored snapshot with FragmentState.INSTANCE.visibleFragments and
 * emits a transition event for the fragments that appeared or disappeared. The config-change
 * callbacks set a state, and the run after a completed change clears it.
 */
package io.heap.autocapture.capture.util

import android.os.Handler
import android.os.Looper
import io.heap.autocapture.control.ActivityLifecycleSuppressionCallbacks
import io.heap.autocapture.util.runUnsafe

/**
 * Debounces fragment set changes and emits component transition events for the fragments that were added and removed
 * since the last emitted state. The [FragmentWrapper.ComponentData.tag] field value is disregarded when computing
 * differences between added and removed fragments.
 */
internal class DebouncingComponentTransitionHandler : FragmentState.FragmentSetChangedCallback, ActivityLifecycleSuppressionCallbacks.ConfigChangeListener {

  enum class ConfigChangeDetectionState {
    NO_CONFIG_CHANGE_DETECTED,
    CONFIG_CHANGE_STARTED,
    CONFIG_CHANGE_COMPLETED,
  }

  var configChangeDetectionState: ConfigChangeDetectionState = ConfigChangeDetectionState.NO_CONFIG_CHANGE_DETECTED

  override fun onConfigChangeStarted() {
    configChangeDetectionState = ConfigChangeDetectionState.CONFIG_CHANGE_STARTED
  }

  override fun onConfigChangeCompleted() {
    configChangeDetectionState = ConfigChangeDetectionState.CONFIG_CHANGE_COMPLETED
  }

  companion object {
    val INSTANCE: DebouncingComponentTransitionHandler = DebouncingComponentTransitionHandler()
    const val DEBOUNCING_INTERVAL = 100L
  }

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Snapshot from the last run. At the end of each run it is replaced with a new set copied from
   * FragmentState, so it keeps that run's values.
   */
  private var currentVisibleFragments = mutableSetOf<FragmentWrapper.ComponentData>()

  /**
   * The passed set is not read. Removing the pending runnable before reposting means that, in a
   * burst of calls less than 100 ms apart, only the last call triggers a run.
   */
  override fun onFragmentSetChanged(visibleFragments: Set<FragmentWrapper.ComponentData>) {
    handler.removeCallbacks(runnable)
    handler.postDelayed(runnable, DEBOUNCING_INTERVAL)
  }

  /**
   * Every branch yields an element whose tag is null, so elements that differ only by tag compare
   * equal. Sorting by nodeName puts both lists in the same order.
   */
  private fun getComparableList(componentSet: Set<FragmentWrapper.ComponentData>): List<FragmentWrapper.ComponentData> =
    componentSet.map {
      if (configChangeDetectionState == ConfigChangeDetectionState.CONFIG_CHANGE_COMPLETED) {
        it.copy(tag = null)
      } else {
        if (it.tag == null) {
          it
        } else {
          it.copy(tag = null)
        }
      }
    }.sortedBy { it.nodeInfo.nodeName }

  private val runnable = Runnable {
    runUnsafe {

      val previous = getComparableList(currentVisibleFragments)
      val current = getComparableList(FragmentState.INSTANCE.visibleFragments)

      // remove drops one equal element per match, so duplicates are kept. For example, previous
      // [A, B] and current [B, C] give changesToRemove [A] and changesToAdd [C].
      val changesToRemove = previous.toMutableList()
        .apply { current.forEach { remove(it) } }
      val changesToAdd = current.toMutableList()
        .apply { previous.forEach { remove(it) } }

      if (changesToRemove.isNotEmpty() || changesToAdd.isNotEmpty()) {
        CaptureUtil.emitComponentTransitionEvent(
          changesToAdd.map { it.nodeInfo },
          changesToRemove.map { it.nodeInfo }
        )
      }

      if (configChangeDetectionState == ConfigChangeDetectionState.CONFIG_CHANGE_COMPLETED) {
        configChangeDetectionState = ConfigChangeDetectionState.NO_CONFIG_CHANGE_DETECTED
      }

      currentVisibleFragments = mutableSetOf<FragmentWrapper.ComponentData>().apply { addAll(FragmentState.INSTANCE.visibleFragments) }
    }
  }
}
