package io.heap.autocapture.capture.util

import android.os.Handler
import android.os.Looper
import android.view.View
import io.heap.autocapture.ViewAutocaptureSource
import io.heap.autocapture.control.ActivityLifecycleSuppressionCallbacks
import io.heap.autocapture.util.runUnsafe
import io.heap.core.common.bail.Bailer
import java.util.LinkedList

/**
 * Tracks the visibility state of fragments and notifies the [FragmentSetChangedCallback]
 * when the set of visible fragments changes.
 *
 * A fragment is considered visible if its `isVisible` (or, for dialog fragments, whether its
 * dialog is showing) and `getUserVisibleHint` are both true. Updates are posted to the main
 * thread so that they are evaluated after the fragment's start has completed.
 */
internal class FragmentState(
    private val fragmentSetChangedCallback: FragmentSetChangedCallback = DebouncingComponentTransitionHandler()
) : ActivityLifecycleSuppressionCallbacks.ActivityTransitionListener {

  interface FragmentSetChangedCallback {
    fun onFragmentSetChanged(visibleFragments: Set<FragmentWrapper.ComponentData>)
  }

  /**
   * All updates run on this main-thread handler, so visibleFragments and pendingFragmentStarts are
   * only touched from the main thread and need no locking.
   */
  private val handler = Handler(Looper.getMainLooper())

  // Component data of the fragments that are currently considered visible.
  internal val visibleFragments = mutableSetOf<FragmentWrapper.ComponentData>()

  // Queue of fragments that started while an activity transition was in progress.
  val pendingFragmentStarts = LinkedList<FragmentWrapper>()

  // Indicates whether an activity transition is in progress.
  var activityTransitionInProgress = false

  fun handleFragmentStart(fragment: FragmentWrapper) {
    if (fragment.isDialogFragment) {
      // Unlike other fragments, we can check if a dialog fragment is being shown without waiting
      // for it to be attached to the window.
      handler.post {
        runUnsafe {
          doFragmentStartUpdate(fragment)
        }
      }
    } else {
      val rootView = fragment.view
          ?: return  // Without a root view there is nothing to track.


      // A null window token means the root view is not yet attached, so visibility cannot be
      // judged until the attach callback fires.
      if (fragment.windowToken != null) {
        // If the view is attached to the window, queue the start for processing
        // on the main thread.
        handler.post {
          runUnsafe {
            doFragmentStartUpdate(fragment)
          }
        }
      } else {
        // Otherwise, the fragment has not been attached to the window yet, so which
        // activity it will be added to is unknown. Set a listener to be run when the
        // fragment view is eventually added.
        val listener = object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(v: View) {
            try {
              // Once bailed, attach callbacks already registered still arrive; this check keeps
              // them from doing work.
              if (Bailer.hasBailed())
                return
              doFragmentStartUpdate(fragment)
            } catch (e: ThreadDeath) {
              throw e
            } catch (t: Throwable) {
              Bailer.bail(t)
            } finally {
              // Removing in finally makes the listener fire at most once, even when the update
              // throws or has bailed.
              rootView.removeOnAttachStateChangeListener(this)
            }
          }

          override fun onViewDetachedFromWindow(v: View) {
          }
        }
        rootView.addOnAttachStateChangeListener(listener)
      }
    }
  }

  private fun doFragmentStartUpdate(fragment: FragmentWrapper) {
    // Queued starts are replayed in arrival order by onActivityTransitionCompleted, not dropped.
    if (activityTransitionInProgress) {
      // If an activity transition is in progress, save the fragment in a queue
      // for processing once the activity transition completes.
      pendingFragmentStarts.addLast(fragment)
      return
    }


    if (updateVisibleFragments(fragment)) {
      // The live mutable set is passed, not a copy, so later updates show through to any callback
      // that keeps the reference.
      fragmentSetChangedCallback.onFragmentSetChanged(visibleFragments)
    }
  }

  fun handleFragmentStop(fragment: FragmentWrapper) {
    handler.post {
      runUnsafe {
        // The fragment is not necessarily in the visible fragments set here,
        // so only notify when the set actually changes.
        if (updateVisibleFragments(
                fragment,
                isFragmentVisibleOnStop(fragment)
            )
         ) {
          fragmentSetChangedCallback.onFragmentSetChanged(visibleFragments)
        }
      }
    }
  }

  fun handleFragmentSetUserVisibleHint(fragment: FragmentWrapper) {
    handler.post {
      runUnsafe {
        if (updateVisibleFragments(fragment)) {
          fragmentSetChangedCallback.onFragmentSetChanged(visibleFragments)
        }
      }
    }
  }

  fun handleFragmentOnHiddenChanged(fragment: FragmentWrapper) {
    handler.post {
      runUnsafe {
        if (updateVisibleFragments(fragment)) {
          fragmentSetChangedCallback.onFragmentSetChanged(visibleFragments)
        }
      }
    }
  }

  private fun isFragmentVisible(fragment: FragmentWrapper): Boolean {
    return if (fragment.isDialogFragment) {
      fragment.isDialogShowing && fragment.userVisibleHint
    } else fragment.isVisible
        && fragment.userVisibleHint
  }

  private fun isFragmentVisibleOnStop(fragment: FragmentWrapper): Boolean {
    // While the app is backgrounded, a stopping dialog fragment is still counted as visible and
    // other fragments keep their current visibility, so going to the background does not empty the
    // set.
    if (!ViewAutocaptureSource.isAppForegrounded){
      return if (fragment.isDialogFragment) true else isFragmentVisible(fragment)
    }
    // In the foreground, a fragment stays visible on stop only if its activity still has window
    // focus; a null activity counts as not visible.
    return if (!isFragmentVisible(fragment)) false else fragment.activity?.hasWindowFocus()
        ?: false
  }

  /**
   * Track the visible fragment and return `true` if the state changes.
   */
  private fun updateVisibleFragments(
      fragment: FragmentWrapper,
      isVisible: Boolean = isFragmentVisible(fragment)
  ): Boolean {
    // add and remove return whether the set changed, so a duplicate add or a remove of an absent
    // entry reports no change and fires no callback.
    return if (isVisible) {
      visibleFragments.add(fragment.componentData)
    } else {
      visibleFragments.remove(fragment.componentData)
    }
  }

  /**
   * Fragment starts that happen while an activity transition is in progress are queued,
   * and the visible fragment set is updated for them once the activity transition has finished.
   *
   * A visible set change event is fired for a queued fragment only if updating the
   * visible fragment set with it changes the set.
   */
  override fun onActivityTransitionStarted() {
    activityTransitionInProgress = true
  }

  override fun onActivityTransitionCompleted() {
    // The flag is cleared before draining so that updates posted later are applied directly
    // instead of being queued behind the drain.
    activityTransitionInProgress = false

    var fragment = pendingFragmentStarts.poll()
    while (fragment != null) {
      // Visibility is evaluated now, at drain time, not when the fragment started, so a fragment
      // hidden during the transition is not added.
      if (updateVisibleFragments(fragment)) {
        fragmentSetChangedCallback.onFragmentSetChanged(visibleFragments)
      }
      fragment = pendingFragmentStarts.poll()
    }
  }

  companion object {
    /**
     * Shared instance wired to the shared debouncing handler; the default constructor argument
     * creates a separate handler instead.
     */
    val INSTANCE: FragmentState = FragmentState(DebouncingComponentTransitionHandler.INSTANCE)
  }
}
