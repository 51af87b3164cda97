package io.heap.autocapture.capture.util

import android.app.Activity
import android.view.View
import io.heap.core.api.model.NodeInfo

/**
 * Wrapper around a fragment that exposes the state needed for tracking
 * fragment visibility.
 */
internal abstract class FragmentWrapper {

  abstract val activity: Activity?

  abstract val windowToken: Any?

  abstract val view: android.view.View?

  abstract val fragment: Any?

  abstract val userVisibleHint: Boolean

  abstract val isDialogFragment: Boolean

  abstract val isDialogShowing: Boolean

  abstract val isVisible: Boolean

  abstract val nodeInfo: NodeInfo

  abstract val tag: String?

  val componentData: ComponentData
    get() = ComponentData(nodeInfo, tag, fragment?.hashCode() ?: 0)

  /**
   * Returns the hash code of the underlying Fragment object.
   */
  override fun hashCode(): Int {
    // Hashes and equality follow the wrapped fragment, so two wrappers of one fragment are equal;
    // after collection every cleared wrapper hashes to 0 and compares equal.
    return fragment?.hashCode() ?: 0
  }

  /**
   * Compares the underlying Fragment objects.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FragmentWrapper) return false
    return fragment == other.fragment
  }

  // Identifying data of a fragment in the visible fragment set.
  internal data class ComponentData(val nodeInfo: NodeInfo, val tag: String?, val fragmentHash: Int)
}
