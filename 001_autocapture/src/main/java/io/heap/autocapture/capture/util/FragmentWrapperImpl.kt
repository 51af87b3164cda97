/*
 * Adapts an androidx Fragment to FragmentWrapper for FragmentState's visibility checks. The
 * fragment is held only weakly, so once it is collected each live getter returns false or null,
 * while the dialog flag, node name and tag are fixed at construction.
 */
package io.heap.autocapture.capture.util

import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.heap.core.api.model.NodeInfo
import java.lang.ref.WeakReference

internal class FragmentWrapperImpl(fragment: Fragment) : FragmentWrapper() {

  private val weakRef = WeakReference(fragment)
  override val isDialogFragment = fragment is androidx.fragment.app.DialogFragment
  override val nodeInfo = NodeInfo.Builder().apply {
    setNodeName(fragment.javaClass.name)
  }.build()

  override val tag: String? = fragment.tag

  override val fragment: Fragment?
    get() = weakRef.get()

  override val isVisible: Boolean
    get() = weakRef.get()?.isVisible ?: false

  override val userVisibleHint: Boolean
    get() = weakRef.get()?.userVisibleHint ?: false

  /**
   * Null both when the fragment has no view and when its view is not attached to a window.
   */
  override val windowToken: Any?
    get() = view?.windowToken

  /**
   * Also false for a non-dialog fragment or one whose dialog is not yet created.
   */
  override val isDialogShowing: Boolean
    get() = (weakRef.get() as? DialogFragment)?.dialog?.isShowing ?: false

  override val view: View?
    get() = weakRef.get()?.view

  override val activity: Activity?
    get() = weakRef.get()?.activity
}
