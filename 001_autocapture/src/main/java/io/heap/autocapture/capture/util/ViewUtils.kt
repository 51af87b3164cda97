/*
 * Builds the node list recorded for an interaction and decides, from view tags and two global
 * switches, which text, labels and interactions are captured, masked or skipped.
 * buildAncestryForView walks from the view toward the root. It turns each level into a NodeInfo
 * through getNodeText, getAccessibilityLabel and getResourceNameForView, then appends the current
 * pageview's component name. Redact and ignore tags are inherited, because shouldRedact and
 * shouldIgnore climb the parent chain.
 */
package io.heap.autocapture.capture.util

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import io.heap.autocapture.R
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.BoundingBoxInfo
import io.heap.core.api.model.NodeInfo
import io.heap.core.common.util.heapTruncateUtf16Length

internal object ViewUtils {
    private const val MAX_NODES_IN_ANCESTRY: Int = 30

    private const val MAX_VIEW_TEXT_DEPTH: Int = 4

    private const val MAX_VIEW_TEXT_CHILDREN: Int = 2

    /**
     * Counts views from the touched view upward. Fragment nodes do not count, so only the first
     * four views carry text.
     */
    private const val MAX_NODES_WITH_TEXT: Int = 4

    private const val MAX_NODE_TEXT_LENGTH: Int = 64

    private const val HEAP_REDACT = "heapRedactText"

    private const val HEAP_IGNORE = "heapIgnoreInteractions"

    /**
     * When true, shouldRedact is true for every view, so all non-empty text and every non-blank
     * label become "****".
     */
    internal var interactionTextCaptureDisabled: Boolean = false

    internal var interactionAccessibilityLabelCaptureDisabled: Boolean = false

    /**
     * parentView replaces the touched view's real parent for the first step only. Index 0 of the
     * result is always the touched view.
     */
    fun buildAncestryForView(view: View, parentView: View? = null): MutableList<NodeInfo> {
        val list: MutableList<NodeInfo> = mutableListOf()
        var current: View? = view
        var numViewsInAncestry = 0
        while (current != null && list.size != MAX_NODES_IN_ANCESTRY) {
            val xy = IntArray(2)
            // Location and size come from the view at this level of the ancestry.
            current.getLocationOnScreen(xy)
            val boundingBoxInfo =
                BoundingBoxInfo(xy[0], xy[1], current.width, current.height)
            val text = if (numViewsInAncestry < MAX_NODES_WITH_TEXT) {
                getNodeText(current)
            } else {
                null
            }
            val contentDescription: String? = getAccessibilityLabel(current)

            val nodeInfo = NodeInfo.Builder()
                .apply {
                    setNodeName(current.javaClass.name)
                    text?.let { setNodeText(it) }
                    getResourceNameForView(current)?.let { setId(it) }
                    contentDescription?.let { setAccessibilityLabel(it) }
                    setBoundingBox(boundingBoxInfo)
                }
                .build()
            // Look for fragment information in view tags
            val fragmentName = getTag<Any>(current, R.id.heapFragmentRootView) as? String
            if (fragmentName != null) {
                val fragmentNode =
                    NodeInfo.Builder().setNodeName(fragmentName).build()

                // With 29 nodes only one slot is left, so the walk ends without splitting the
                // view/fragment pair. This return also skips the pageview node. At 28 both fit,
                // giving 30.
                if (list.size > MAX_NODES_IN_ANCESTRY - 2) {
                    // Ensure there is enough room for both the view and the fragment before adding
                    return list
                }
                list.add(nodeInfo)
                list.add(fragmentNode)
            } else {
                list.add(nodeInfo)
            }

            numViewsInAncestry += 1
            // Check if the parentView, being added, needs to represent the actual parent
            current = if (current === view && parentView != null) parentView else current.parent as? View
        }

        // Add pageview information if it didn't overflow the list
        if (list.size < MAX_NODES_IN_ANCESTRY) {
            // Reached only if the walk hit the root with room left. A null pageview or component
            // name adds nothing.
            PageviewState.pageview?.properties?.componentOrClassName?.let {
                list.add(
                    NodeInfo.Builder()
                        .setNodeName(it)
                        .build()
                )
            }
        }

        return list
    }

    /**
     * The Boolean is false for redacted or null text and otherwise comes from
     * heapTruncateUtf16Length. A true value stops a parent ViewGroup from reading more children.
     * Example: children "Buy", "Now" and "Later" give "Buy Now".
     */
    private fun getNodeTextPair(node: View, recursionLevel: Int = 0): Pair<String?, Boolean> {
        val heapText = getTag<String?>(node, R.id.heapTargetTextOverride)
        val text = when {
            // overrideTextForView stores a null override as "", which is blank, so the view falls
            // back to its own text.
            !heapText.isNullOrBlank() -> heapText.trim()
            node is TextView -> node.text.toString()
            node is ViewGroup -> {
                val texts = arrayListOf<String>()
                // At level 4 a ViewGroup yields null, but a TextView reached there still returns
                // its text.
                if (recursionLevel < MAX_VIEW_TEXT_DEPTH) {
                    // Limit the number of children that trigger the recursive call.
                    val childCount = minOf(node.childCount, MAX_VIEW_TEXT_CHILDREN)
                    for (i in 0 until childCount) {
                        val child = node.getChildAt(i)
                        val pair = getNodeTextPair(child, recursionLevel + 1)
                        pair.first?.let {
                            if (it.isNotEmpty()) {
                                texts.add(it)
                            }
                        }
                        // Stop collecting once a child signals that no more text should be gathered.
                        if (pair.second) {
                            break
                        }
                    }
                }
                val text = texts.joinToString(" ")
                if (text.isNotEmpty()) text else null
            }
            else -> null
        }

        // Check for / apply any redaction.
        return when {
            // An EditText with non-empty text always lands here, since shouldRedact is true for
            // it. Empty text is never masked.
            !text.isNullOrEmpty() && shouldRedact(node) -> "****" to false
            text == null -> null to false
            else -> text.heapTruncateUtf16Length(MAX_NODE_TEXT_LENGTH)
        }
    }

    fun getNodeText(node: View): String? {
        return getNodeTextPair(node).first
    }

    fun getAccessibilityLabel(view: View): String? {
        val contentDescription = view.getContentDescription()?.toString()
        return when {
            interactionAccessibilityLabelCaptureDisabled -> null
            contentDescription.isNullOrBlank() -> null
            shouldRedact(view) -> "****"
            else -> contentDescription
        }
    }

    fun getResourceNameForView(view: View): String? {
        return getResourceNameForId(view.resources, view.id)
    }

    fun getResourceNameForId(resources: Resources, id: Int): String? {
        // Ids that Resources cannot resolve give null instead of throwing, so the NodeInfo just
        // has no id.
        return try {
            resources.getResourceName(id)
        } catch (ex: Resources.NotFoundException) {
            null
        }
    }

    fun redactTextForView(v: View?) {
        v?.setTag(R.id.heapRedactText, true)
    }

    /**
     * The global switch masks even a null view. An EditText is masked regardless of tags.
     * Otherwise a redact tag on any ancestor applies.
     */
    fun shouldRedact(v: View?): Boolean {
        return when {
            interactionTextCaptureDisabled -> true
            v == null -> false
            v is EditText -> true
            isDirectlyRedacted(v) -> true
            v.parent is ViewGroup -> shouldRedact(v.parent as ViewGroup)
            else -> false
        }
    }

    /**
     * Either the plain tag equal to "heapRedactText" or a true keyed tag, which redactTextForView
     * sets, marks the view.
     */
    private fun isDirectlyRedacted(v: View): Boolean =
        v.tag == HEAP_REDACT ||
            getTag<Boolean>(v, R.id.heapRedactText) == true

    fun ignoreView(v: View?) {
        v?.setTag(R.id.heapIgnoreInteractions, true)
    }

    /**
     * No global switch applies here. Only an ignore tag on the view or an ancestor returns true.
     */
    fun shouldIgnore(v: View?): Boolean = when {
        v == null -> false
        isDirectlyIgnored(v) -> true
        v.parent is ViewGroup -> shouldIgnore(v.parent as ViewGroup)
        else -> false
    }

    fun overrideTextForView(view: View?, text: String?) {
        view?.setTag(R.id.heapTargetTextOverride, text ?: "")
    }

    /**
     * A per-control switch that wins over the global one in CheckableCaptureHandler.
     */
    fun shouldCaptureToggleValueChange(toggleControl: CompoundButton?, shouldCapture: Boolean) {
        toggleControl?.setTag(R.id.heapCaptureToggleValueChange, shouldCapture)
    }

    private fun isDirectlyIgnored(v: View): Boolean =
        v.tag == HEAP_IGNORE ||
            getTag<Boolean>(v, R.id.heapIgnoreInteractions) == true

    /**
     * A tag of another type reads as null, so a non-Boolean under a flag key counts as unset.
     */
    private inline fun <reified V> getTag(v: View, id: Int): V? = v.getTag(id) as? V
}
