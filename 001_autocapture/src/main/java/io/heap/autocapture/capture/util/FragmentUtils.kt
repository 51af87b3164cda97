package io.heap.autocapture.capture.util

import io.heap.autocapture.R

internal object FragmentUtils {
  /**
   * Only FragmentWrapperImpl exposes an androidx Fragment, so other wrappers are tracked without
   * tagging their root view.
   */
  fun handleFragmentStart(fragmentState: FragmentState, fragment: FragmentWrapper) {
    (fragment as? FragmentWrapperImpl)?.let {
      tagFragmentRootWithClassName(it.fragment)
    }
    fragmentState.handleFragmentStart(fragment)
  }

  /**
   * Tags the root view of the fragment with the class of the fragment, so that views can be
   * associated with the fragment they belong to.
   */
  private fun tagFragmentRootWithClassName(fragment: androidx.fragment.app.Fragment?) {
    // A dialog fragment's content lives in the dialog window, so its decor view is tagged rather
    // than fragment.view.
    if (fragment is androidx.fragment.app.DialogFragment) {
      fragment.dialog?.window?.decorView?.setTag(
          R.id.heapFragmentRootView,
          fragment.javaClass.canonicalName
      )
    } else {
      // If the fragment has no view yet, nothing is tagged; canonicalName is null for anonymous or
      // local classes.
      fragment?.view?.setTag(
          R.id.heapFragmentRootView,
          fragment.javaClass.canonicalName
      )
    }
  }

  fun handleFragmentStop(fragmentState: FragmentState, fragment: FragmentWrapper) {
    fragmentState.handleFragmentStop(fragment)
  }

  fun handleFragmentSetUserVisibleHint(fragmentState: FragmentState, fragment: FragmentWrapper) {
    fragmentState.handleFragmentSetUserVisibleHint(fragment)
  }

  fun handleFragmentOnHiddenChanged(fragmentState: FragmentState, fragment: FragmentWrapper) {
    fragmentState.handleFragmentOnHiddenChanged(fragment)
  }
}
