/*
 * Keeps a shadow copy of a Compose composition as a flat pre-order array of tree nodes in an
 * indexed gap buffer, and uses it to describe the target of a user interaction. Each recomposition
 * arrives as a stack frame through updateWithStackFrame. Cached semantics are merged and skipped
 * groups with no buffered node are marked, the frame is flattened into nodes (reusing buffered
 * subtrees for skipped groups), the scope's old range is replaced, and the size delta is pushed up
 * to the ancestors. A weak map from scope to buffer index finds a scope's node, and all buffer
 * edits go through GapBufferEditOperations, which has four filtered views registered.
 * Subcompositions link to a parent composition context, which a shared companion map resolves to a
 * host node, so ancestor lists can span compositions.
 */
package io.heap.autocapture.compose.tree

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.compose.ComposeAutocaptureSource
import io.heap.autocapture.compose.tree.buffer.FilteredView
import io.heap.autocapture.compose.tree.buffer.GapBuffer
import io.heap.autocapture.compose.tree.buffer.GapBufferEditOperations
import io.heap.autocapture.compose.tree.buffer.IndexedGapBuffer
import io.heap.autocapture.compose.tree.buffer.IndexedTreeNodeAncestorFilter
import io.heap.autocapture.compose.tree.buffer.IndexedTreeNodeContentDescriptionFilter
import io.heap.autocapture.compose.tree.buffer.IndexedTreeNodeIdFilter
import io.heap.autocapture.compose.tree.buffer.IndexedTreeNodeTextFilter
import io.heap.autocapture.compose.tree.interfaces.ShadowComposition
import io.heap.autocapture.compose.tree.interfaces.TreeNode
import io.heap.autocapture.compose.tree.processing.stack.CompositionStackFrame
import io.heap.autocapture.compose.tree.processing.stack.RestartGroupStackElement
import io.heap.autocapture.compose.tree.processing.stack.SkippableGroupStackElement
import io.heap.core.Heap
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.common.util.heapTruncateUtf16Length
import io.heap.core.logs.HeapLogger

import java.util.WeakHashMap
import kotlin.math.pow

/**
 * capacityFloor is only handed to the IndexedGapBuffer constructor; the current size can be read
 * back through capacity.
 */
internal class ShadowCompositionImpl(
    capacityFloor: Int = GapBuffer.DEFAULT_CAPACITY
) : ShadowComposition {

    /**
     * Nodes are stored in pre-order: a node at idx owns the contiguous cells of its range, idx
     * through idx + size - 1, so a whole subtree is one range and its first child sits at idx + 1.
     */
    private val treeNodeGapBuffer: IndexedGapBuffer<IndexedTreeNode>
    /**
     * Semantics are stored per scope even before the scope has a tree node, so insertIntoGapBuffer
     * can apply them when the node is built. After every insertion the keys are pruned to those
     * still present in recomposeScopesToIndices.
     */
    private val pendingIdByScope: MutableMap<ShadowRecomposeScope, TrackedSemantics> = HashMap()
    private val filteredViewForText: FilteredView
    private val filteredViewForContentDescription: FilteredView
    /**
     * Kept as a field because its filterFunction is also called directly to decide whether a
     * single node counts as an ancestor.
     */
    private val ancestorFilter: IndexedTreeNodeAncestorFilter
    private val filteredViewForAncestors: FilteredView
    private val filteredViewForId: FilteredView

    /**
     * Maps each scope to the index of its restart-group node. Weak keys let an entry vanish once
     * its key object is no longer referenced. treeNodeForRecomposeScope checks entries on lookup
     * and drops the ones that no longer match.
     */
    private val recomposeScopesToIndices =
        WeakHashMap<ShadowRecomposeScope, GapBuffer.Index>()

    /**
     * invalidateRange and addAll on this object are the only buffer edits made in this class. The
     * four filtered views are registered with it in init.
     */
    private val gapBufferEditOperations: GapBufferEditOperations

    /**
     * Set only for subcompositions. getParentLocation resolves it through the companion map to the
     * host composition and scope.
     */
    private var parentCompositionContext: Any? = null

    val capacity: Int
        get() = treeNodeGapBuffer.capacity

    init {
        // The buffer must exist before the edit operations are built on it at the end of init.
        treeNodeGapBuffer = IndexedGapBuffer(capacityFloor)
        HeapLogger.trace(
            "(ShadowCompositionImpl) Gap buffer ${treeNodeGapBuffer.hashCode()} belongs to " +
                "shadow composition ${hashCode()}."
        )
        filteredViewForText = FilteredView(IndexedTreeNodeTextFilter())
        filteredViewForContentDescription = FilteredView(IndexedTreeNodeContentDescriptionFilter())
        ancestorFilter = IndexedTreeNodeAncestorFilter()
        filteredViewForAncestors = FilteredView(ancestorFilter)
        filteredViewForId = FilteredView(IndexedTreeNodeIdFilter())
        // The views are created first and registered here, so every later edit is seen by all four
        // of them.
        gapBufferEditOperations = GapBufferEditOperations(treeNodeGapBuffer).also {
            it.registerFilteredView(filteredViewForText)
            it.registerFilteredView(filteredViewForContentDescription)
            it.registerFilteredView(filteredViewForAncestors)
            it.registerFilteredView(filteredViewForId)
        }
    }

    /**
     * Takes the text-view nodes inside the node's range, the node included, and joins them with
     * spaces. A node that is not an IndexedTreeNode gives an empty string.
     */
    fun getTextForNode(node: TreeNode): String {
        return if (node is IndexedTreeNode) {
            filteredViewForText.get(node.range).concatenateTextNodes()
        } else {
            ""
        }
    }

    /**
     * Only restart-group nodes contribute. Each adds its own text, or four asterisks when its
     * nearest ancestor with a redaction setting asks for redaction. For example, nodes with "Pay"
     * and "Now" give "Pay Now".
     */
    private fun Array<IndexedTreeNode>.concatenateTextNodes(): String {
        return filterIsInstance<RestartGroupTreeNode>().map {
            if (it.isNodeInRedactionZone()) {
                "****"
            } else {
                it.text
            }
        }.joinToString(" ")
    }

    /**
     * getAncestorsForNode returns the root first, so the last entry with a setting is the nearest
     * one and the innermost explicit setting wins. An outer true with an inner false gives false,
     * and no setting at all gives false. The node's own setting is not consulted.
     */
    private fun IndexedTreeNode.isNodeInRedactionZone(): Boolean {
        return getAncestorsForNode(node = this)
            .filter { it.heapRedactSetting != null }
            .let {
                if (it.isEmpty()) {
                    false
                } else {
                    it.last().heapRedactSetting
                }
            }
            ?: false
    }

    fun getContentDescriptionForNode(node: TreeNode): String {
        return if (node is IndexedTreeNode) {
            val contentDescription = filteredViewForContentDescription.get(node.range)
                .filterIsInstance<RestartGroupTreeNode>().firstOrNull()?.contentDescription
            contentDescription ?: ""
        } else {
            ""
        }
    }

    fun getIdForNode(node: TreeNode): String {
        return if (node is IndexedTreeNode) {
            val id = filteredViewForId.get(node.range)
                .filterIsInstance<RestartGroupTreeNode>().firstOrNull()?.id
            id ?: ""
        } else {
            ""
        }
    }

    /**
     * Walks the ancestor view from the start of the buffer. A candidate whose range contains the
     * node is an ancestor, and the walk descends into it at its next cell. Any other candidate is
     * jumped over as a whole subtree. The result is therefore ordered root first.
     */
    fun getAncestorsForNode(node: TreeNode): List<RestartGroupTreeNode> {
        val ancestors = mutableListOf<RestartGroupTreeNode>()
        if (node is IndexedTreeNode) {
            var rangeStart = GapBuffer.Index(treeNodeGapBuffer, 0)
            while (rangeStart < node.idx && rangeStart.logicalIndex < treeNodeGapBuffer.numElements) {
                val potentialAncestor = filteredViewForAncestors.get(rangeStart) ?: break
                // Reaching the node itself ends the walk, because nothing at or after it can
                // contain it.
                if (potentialAncestor == node) break
                // Compare tree node ancestors using its index
                if (potentialAncestor.range.contains(node.idx)) {
                    // Ancestors are expected to be restart groups.
                    if (potentialAncestor is RestartGroupTreeNode) {
                        ancestors.add(potentialAncestor)
                    } else {
                        // Every containing node must be a restart group; any other kind aborts the
                        // call instead of returning a mixed list.
                        throw IllegalStateException(
                            "Attempted to add ancestor that is not a restart group: " +
                                "${potentialAncestor.toTruncatedString()}."
                        )
                    }
                    rangeStart = potentialAncestor.range.start + 1
                } else {
                    rangeStart = potentialAncestor.range.endInclusive + 1
                }
            }
        }

        // For a subcomposition, the ancestors of the host node in the parent composition are
        // prepended, and this recurses, so the list starts at the outermost composition's root.
        val parentLocation = getParentLocation()
        if (parentLocation != null) {
            val (parentComposition, parentScope) = parentLocation
            // Entries in the companion map are written only by
            // associateCompositionContextWithComposition, which always stores this class, so the
            // cast holds for them.
            val parentShadowComposition = parentComposition as ShadowCompositionImpl
            val parentCompositionTreeNode = parentShadowComposition.treeNodeForRecomposeScope(parentScope)
                ?: throw IllegalStateException(
                    "Unable to locate subcomposition in parent composition: recompose scope hash = " +
                        "${parentScope.hashCode()}."
                )
            // The host node itself is appended only when it passes the ancestor filter; its own
            // ancestors are always included.
            val parentAncestors =
                if (ancestorFilter.filterFunction.invoke(parentCompositionTreeNode)) {
                    parentShadowComposition.getAncestorsForNode(parentCompositionTreeNode) +
                        listOf(parentCompositionTreeNode)
                } else {
                    parentShadowComposition.getAncestorsForNode(parentCompositionTreeNode)
                }

            ancestors.addAll(0, parentAncestors)
        }

        return ancestors
    }

    /**
     * Only restart groups are accepted. A node of size 1 has no child, and this method throws
     * IndexOutOfBoundsException for it instead of returning null.
     */
    override fun getFirstChildOfNode(node: TreeNode): IndexedTreeNode {
        return firstChild(node as RestartGroupTreeNode) ?: throw IndexOutOfBoundsException(
            "${node.toTruncatedString()} is a leaf."
        )
    }

    /**
     * Resolves a scope to its node. The result is checked to still be a restart group owned by the
     * same scope, so a reused index or a hash collision cannot return another group's node.
     */
    override fun treeNodeForRecomposeScope(
        shadowRecomposeScope: ShadowRecomposeScope
    ): RestartGroupTreeNode? {
        val idx = recomposeScopesToIndices[shadowRecomposeScope] ?: return null
        // A stale or inconsistent index is treated as "group not found": the mapping is
        // dropped and null is returned instead of throwing.
        val node =
            try {
                treeNodeGapBuffer.get(idx)
            } catch (e: IndexOutOfBoundsException) {
                HeapLogger.error(
                    "(ShadowCompositionImpl) Stale index for recompose scope " +
                        "${shadowRecomposeScope.scopeHashCode} in shadow composition " +
                        "${hashCode()}: $idx no longer addresses the tree node gap buffer " +
                        "(${e.message}). Dropping the mapping and treating the group as unseen."
                )
                recomposeScopesToIndices.remove(shadowRecomposeScope)
                return null
            }
        // A non-restart node at the index gives null, but the mapping is kept in this case.
        val restartGroupTreeNode = node as? RestartGroupTreeNode ?: return null
        if (restartGroupTreeNode.shadowRecomposeScope != shadowRecomposeScope) {
            HeapLogger.error(
                "(ShadowCompositionImpl) Mapping for recompose scope " +
                    "${shadowRecomposeScope.scopeHashCode} in shadow composition " +
                    "${hashCode()} resolves to a node owned by scope " +
                    "${restartGroupTreeNode.shadowRecomposeScope.scopeHashCode} at $idx. The entry is orphaned " +
                    "or collided with a reused identity hash; dropping it and treating the " +
                    "group as unseen."
            )
            recomposeScopesToIndices.remove(shadowRecomposeScope)
            return null
        }
        return restartGroupTreeNode
    }

    /**
     * Builds the pre-order node array for a stack element: a fresh node, followed by each child's
     * flattened array, with the node's size set to the total length. For example, a group with two
     * leaf children yields three nodes, and the parent gets size 3.
     */
    private fun flatten(
        element: SkippableGroupStackElement,
        parent: IndexedTreeNode?
    ): Array<IndexedTreeNode> {
        return if (!element.isSkipped) {
            // Case 1: Regular (non-skipped) group.
            val elementTreeNode = toTreeNode(element, parent)
            var flattened = arrayOf(elementTreeNode)
            element.currentCompositionChildren.forEach {
                flattened += flatten(it, elementTreeNode)
            }
            // This overwrites the provisional size from toTreeNode, so the node's range always
            // matches exactly what was flattened.
            elementTreeNode.size = flattened.size
            flattened
        } else {
            // Case 2: Skipped group/restart group. Reuse the subtree already in the gap buffer.
            val existingNode = treeNodeForSkippedElement(
                element,
                (parent as? RestartGroupTreeNode)?.shadowRecomposeScope
            )
            // markAbsentSkippedGroups ran before flatten, so this flag reflects buffer state prior
            // to any edits of this insertion.
            if (element.isAbsentFromShadowTree) {
                // The marking pass found no tree node for this group (e.g. reused content that
                // arrives with a fresh RecomposeScope). Contribute nothing; the subtree is
                // captured on its next full recomposition.
                HeapLogger.debug(
                    "(ShadowCompositionImpl) A skipped group was not found in shadow composition " +
                        "${hashCode()} (detected by the marking pass). This is expected when " +
                        "Compose reactivates or reuses previously deactivated content (e.g. " +
                        "Lazy/Pager items) and mints new RecomposeScope objects for retained " +
                        "slot table groups. The subtree will be captured on its next full " +
                        "recomposition. isRestartGroup = ${element is RestartGroupStackElement}."
                )
                return emptyArray()
            }
            if (existingNode == null) {
                HeapLogger.debug(
                    "(ShadowCompositionImpl) A skipped group was not found in shadow composition " +
                        "${hashCode()}. This is expected when Compose reactivates or reuses " +
                        "previously deactivated content (e.g. Lazy/Pager items) and mints new " +
                        "RecomposeScope objects for retained slot table groups. The subtree will " +
                        "be captured on its next full recomposition. isRestartGroup = " +
                        "${element is RestartGroupStackElement}."
                )
                return emptyArray()
            }
            // Re-parenting the reused subtree root lets updateWithStackFrame walk up through the
            // new parent when it propagates the size delta.
            existingNode.parent = parent
            // A stored size below 1 cannot describe a real subtree (every node occupies at least
            // its own cell); contribute nothing rather than slicing an invalid range.
            if (existingNode.size < 1) {
                HeapLogger.error(
                    "(ShadowCompositionImpl) Skipped group's buffer node stores a non-positive " +
                        "size (${existingNode.size}); contributing no nodes rather than slicing " +
                        "an invalid gap-buffer range. isRestartGroup = " +
                        "${element is RestartGroupStackElement}, origSize = " +
                        "${element.origSizeForDiagnostics()}, " +
                        "invalidationDeltas(delta to absent) = " +
                        "${element.invalidationDeltasForDiagnostics()}, " +
                        "existingNodeIdx = ${existingNode.idx}."
                )
                return emptyArray()
            }
            // insertIntoGapBuffer later compares these nodes by identity against the buffer cells
            // to find the ones it must evict.
            val slicedSubtree = treeNodeGapBuffer.get(existingNode.range)
            if (slicedSubtree.size != existingNode.size) {
                // The range contains emptied cells; correct the stored size to the physical count.
                HeapLogger.error(
                    "(ShadowCompositionImpl) Skipped-group slice width mismatch: stored size " +
                        "${existingNode.size} but the buffer yielded ${slicedSubtree.size} " +
                        "node(s) in the range -- the region contains emptied cells. " +
                        "Correcting the stored size to the physical count. isRestartGroup = " +
                        "${element is RestartGroupStackElement}, existingNodeIdx = " +
                        "${existingNode.idx}."
                )
                // For example, a stored size of 6 with 4 nodes yielded becomes 4, so later slices
                // and size propagation use the physical count.
                existingNode.size = slicedSubtree.size
            }
            slicedSubtree
        }
    }

    /**
     * Recursively fills each restart element's empty id and content description from semantics
     * cached by receiveSemantics. Values already set on an element are kept, and the cached values
     * are copied without filtering blanks.
     */
    private fun applyCachedSemanticsIds(
        element: SkippableGroupStackElement
    ) {
        if (element is RestartGroupStackElement) {
            val scopeKey = ShadowRecomposeScope(element.recomposeScope.hashCode())
            val cached = pendingIdByScope[scopeKey]
            if (cached != null) {
                if (element.id.isNullOrEmpty()) element.id = cached.testTag
                if (element.contentDescription.isNullOrEmpty()) element.contentDescription = cached.contentDescription
            }
        }
        element.currentCompositionChildren.forEach { child ->
            applyCachedSemanticsIds(child)
        }
    }

    /**
     * Pre-pass over the frame, run before flatten. Each skipped element whose buffered node cannot
     * be found is flagged, so flatten contributes nothing for it. Skipped elements are not
     * descended into, because their subtree comes from the buffer.
     */
    private fun markAbsentSkippedGroups(
        element: SkippableGroupStackElement,
        parentElement: RestartGroupStackElement?
    ) {
        if (element.isSkipped) {
            // The enclosing restart element's scope is needed to find a skipped non-restart group,
            // which sits as that scope node's first child.
            val parentShadowScope = parentElement?.let {
                ShadowRecomposeScope(it.recomposeScope.hashCode())
            }
            if (treeNodeForSkippedElement(element, parentShadowScope) == null) {
                element.markAbsentFromShadowTree()
            }
            return
        }
        // A restart group becomes the enclosing context for its children; any other group
        // keeps the current one.
        val contextParent = (element as? RestartGroupStackElement) ?: parentElement
        element.currentCompositionChildren.forEach { child ->
            markAbsentSkippedGroups(child, contextParent)
        }
    }

    /**
     * A skipped restart group is found by its own scope. Any other skipped group has no scope, so
     * it is assumed to be the first child of its enclosing restart node; with no parent scope it
     * gives null. check rejects elements that are not skipped.
     */
    private fun treeNodeForSkippedElement(
        element: SkippableGroupStackElement,
        parentShadowScope: ShadowRecomposeScope?
    ): IndexedTreeNode? {
        check(element.isSkipped)
        return if (element is RestartGroupStackElement) {
            treeNodeForRecomposeScope(ShadowRecomposeScope(element.recomposeScope.hashCode()))
        } else {
            parentShadowScope?.let { treeNodeForRecomposeScope(it) }?.let { firstChild(it) }
        }
    }

    /**
     * Replaces the buffer region of the frame's scope with the freshly flattened subtree. Cached
     * semantics and absent flags are applied first, because flatten reads both. The old node is
     * looked up before any edit, then re-adopted nodes are evicted, the old range is invalidated,
     * the new nodes are added and the index map is rewritten.
     */
    private fun insertIntoGapBuffer(stackFrame: CompositionStackFrame) {
        applyCachedSemanticsIds(stackFrame.rootRestartGroup)
        markAbsentSkippedGroups(stackFrame.rootRestartGroup, null)
        val shadowScope = ShadowRecomposeScope(stackFrame.recomposeScope.hashCode())
        val existingNode = treeNodeForRecomposeScope(shadowScope)

        // The new root inherits the old node's parent, so a recomposed subtree stays attached
        // under the same ancestor. A scope seen for the first time gets no parent.
        val treeNodes = flatten(
            stackFrame.rootRestartGroup,
            existingNode?.parent as? IndexedTreeNode
        )

        // Null when there is no old node or its size is unusable; in that case every resident node
        // counts as outside the range.
        val primaryRange = if (existingNode != null && existingNode.size >= 1) existingNode.range else null

        // Nodes still resident in the buffer outside the range invalidated below are evicted
        // first, so that each of them occupies a single cell after re-insertion.
        val nodesToEvict = mutableListOf<IndexedTreeNode>()
        // A node is evicted only if its index belongs to this buffer, lies outside primaryRange,
        // and the cell still holds that very instance.
        treeNodes.forEach { node ->
            if (node.isIndexInitialized()) {
                val idx = node.idx
                if (idx.isFor(treeNodeGapBuffer) &&
                    (primaryRange == null || !primaryRange.contains(idx)) &&
                    treeNodeGapBuffer.getOrNull(idx) === node
                ) {
                    nodesToEvict.add(node)
                }
            }
        }
        // Each evicted restart node's mapping is removed together with its single-cell
        // invalidation. The mapping loop after addAll gives it a new index.
        nodesToEvict.forEach { node ->
            (node as? RestartGroupTreeNode)?.let {
                recomposeScopesToIndices.remove(it.shadowRecomposeScope)
            }
            gapBufferEditOperations.invalidateRange(node.idx..node.idx)
        }
        if (nodesToEvict.isNotEmpty()) {
            HeapLogger.debug(
                "(ShadowCompositionImpl) Evicted ${nodesToEvict.size} still-resident node(s) " +
                    "outside the primary invalidation range before re-insertion for recompose " +
                    "scope ${shadowScope.scopeHashCode}. These are re-adopted live subtree nodes " +
                    "whose old region was not invalidated; without eviction each would occupy " +
                    "two cells and receive doubled index adjustments on resize."
            )
        }

        // An existing node with a non-positive size has no valid range to invalidate; drop its
        // stale mapping and insert the fresh subtree.
        if (existingNode != null && existingNode.size < 1) {
            HeapLogger.debug(
                "(ShadowCompositionImpl) Existing tree node for recompose scope " +
                    "${shadowScope.scopeHashCode} has a non-positive size " +
                    "(${existingNode.size}); skipping range invalidation for it and " +
                    "inserting the fresh subtree."
            )
            recomposeScopesToIndices.remove(shadowScope)
            // Skip the invalidation branch below and fall through to the insertion.
        } else if (existingNode != null) {
            // Clears the mapping of every restart node in the old range before invalidation, so no
            // entry points into the cleared region. Nodes that come back are remapped after
            // addAll.
            treeNodeGapBuffer.get(existingNode.range).forEach { node ->
                val restartNode = node as? RestartGroupTreeNode
                if (restartNode != null) {
                    recomposeScopesToIndices.remove(restartNode.shadowRecomposeScope)
                }
            }

            gapBufferEditOperations.invalidateRange(existingNode.range)
        }

        // The mapping loop below reads each node's idx right after this call, so it relies on
        // addAll having placed the nodes.
        gapBufferEditOperations.addAll(treeNodes)

        treeNodes.forEach {
            if (it is RestartGroupTreeNode) {
                recomposeScopesToIndices[it.shadowRecomposeScope] = it.idx
            }
        }

        // Prune pending cache entries for scopes no longer in the composition
        pendingIdByScope.keys.retainAll(recomposeScopesToIndices.keys)
    }

    /**
     * Inserts the frame, then adds the root group's size delta to every node from the root's
     * parent up to and including the parent frame's restart node, so enclosing ranges grow or
     * shrink with the subtree. For example, a delta of +2 with two defaults groups below the
     * parent frame's node adds 2 to all three.
     */
    override fun updateWithStackFrame(
        stackFrame: CompositionStackFrame,
        parentStackFrame: CompositionStackFrame?
    ) {
        insertIntoGapBuffer(stackFrame)

        val delta = stackFrame.rootRestartGroup.delta
        val stackFrameRecomposeScope = stackFrame.recomposeScope
        val parentStackFrameShadowScope = parentStackFrame?.let {
            ShadowRecomposeScope(it.recomposeScope.hashCode())
        }

        val thisStackFrameShadowScope =
            ShadowRecomposeScope(stackFrameRecomposeScope.hashCode())

        // Propagate the size delta up to and including the parent stack frame's tree node.
        var ancestor: TreeNode? = treeNodeForRecomposeScope(thisStackFrameShadowScope)?.parent
        while (
            ancestor != null &&
            (
                ancestor !is RestartGroupTreeNode ||
                    ancestor.shadowRecomposeScope != parentStackFrameShadowScope
                )
        ) {
            // Intermediate nodes are non-restart groups or restart groups of other scopes; all of
            // them enclose the changed subtree.
            ancestor.size += delta
            ancestor = ancestor.parent
        }

        // The loop stops on the parent frame's node without updating it, which is why it is
        // updated here. A null ancestor means the chain ran out and no node matched.
        if (ancestor != null) {
            ancestor.size += delta
        } else if (parentStackFrameShadowScope != null) {
            HeapLogger.debug(
                "(ShadowCompositionImpl) Unable to locate the parent stack frame's tree " +
                    "node (recompose scope hash = ${parentStackFrameShadowScope.scopeHashCode}) " +
                    "while propagating a size delta of $delta in shadow composition " +
                    "${hashCode()}. This is expected for content that has not " +
                    "(re)entered the shadow composition yet; skipping size propagation."
            )
        }
    }

    /**
     * Gives each selected ancestor a text budget of the target text's length plus a power of four
     * that shrinks toward the target. With three ancestors and a target text of length 10, the
     * budgets are 74, 26 and 14, from the outermost to the innermost.
     */
    private fun getTextForAncestors(
        uiInteractionTarget: RestartGroupTreeNode,
        ancestorsNeedingText: List<RestartGroupTreeNode>
    ): List<String> {
        val text = getTextForNode(uiInteractionTarget)
        return ancestorsNeedingText.mapIndexed { idx, ancestor ->
            val sizeThreshold = text.length + 4.0.pow(ancestorsNeedingText.size - idx).toInt()
            resolveTextForAncestor(uiInteractionTarget, ancestor, sizeThreshold)
        }
    }

    /**
     * Uses the ancestor's full text when it fits within the threshold. Otherwise it grows outward
     * from the target, taking the next text node on the right and the previous one on the left
     * while each stays inside the ancestor's range, until the joined text reaches the threshold.
     */
    fun resolveTextForAncestor(
        uiInteractionTarget: RestartGroupTreeNode,
        ancestor: RestartGroupTreeNode,
        sizeThreshold: Int
    ): String {
        val candidateTextForAncestor = getTextForNode(ancestor)
        return if (candidateTextForAncestor.length > sizeThreshold) {
            var textNodes = filteredViewForText.get(uiInteractionTarget.range)
            // The right-hand search starts at the cell just past the target's subtree.
            var rightSideTextNode = filteredViewForText.get(uiInteractionTarget.range.endInclusive + 1)
            var leftSideTextNode = filteredViewForText.prevElement(uiInteractionTarget)

            while (textNodes.concatenateTextNodes().length < sizeThreshold) {
                if (rightSideTextNode != null && ancestor.range.contains(rightSideTextNode.idx)) {
                    textNodes += rightSideTextNode
                    rightSideTextNode = filteredViewForText.nextElement(rightSideTextNode)
                }

                if (leftSideTextNode != null && ancestor.range.contains(leftSideTextNode.idx)) {
                    // Left nodes are prepended so the joined text keeps buffer order.
                    textNodes = arrayOf(leftSideTextNode) + textNodes
                    leftSideTextNode = filteredViewForText.prevElement(leftSideTextNode)
                }
            }
            textNodes.concatenateTextNodes()
        } else {
            candidateTextForAncestor
        }
    }

    /**
     * An unknown scope gives an empty list; otherwise the target and ancestors are resolved and
     * turned into node info.
     */
    override fun buildNodeInfoList(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean
    ): List<NodeInfo> {
        val (uiInteractionTarget, truncatedAncestors) =
            getUserInteractionBundleOrNull(recomposeScope, isModifierListener) ?: run {
                // No tree node for this scope in this shadow composition: return an empty list
                // instead of throwing.
                HeapLogger.debug(
                    "(ShadowCompositionImpl) buildNodeInfoList: no tree node exists for " +
                        "recompose scope ${recomposeScope.hashCode()} in shadow composition " +
                        "${hashCode()}; returning an empty node list."
                )
                return emptyList()
            }
        return buildNodeInfoList(uiInteractionTarget, truncatedAncestors)
    }

    /**
     * Works on a copy of the target, so the text, content description and id gathered from its
     * subtree are not written onto the buffered node. idx is set by hand because those lookups go
     * by the node's range.
     */
    private fun buildNodeInfoList(
        node: RestartGroupTreeNode,
        ancestors: List<RestartGroupTreeNode>
    ): List<NodeInfo> {
        node.copy().let {
            it.idx = node.idx
            it.text = getTextForNode(it)
            it.contentDescription = getContentDescriptionForNode(it)
            it.id = getIdForNode(it)

            // The target comes first, then the ancestors nearest first, which reverses their
            // root-first order.
            return listOf(it).toNodeInfoList() + ancestors.toNodeInfoList().asReversed()
        }
    }

    /**
     * Throwing form of getUserInteractionBundleOrNull for callers that require a node to exist.
     */
    fun getUserInteractionBundle(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean
    ): UserInteractionBundle {
        return getUserInteractionBundleOrNull(recomposeScope, isModifierListener) ?: error(
            "Missing tree node for recompose scope ${recomposeScope.hashCode()}."
        )
    }

    fun getUserInteractionBundleOrNull(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean
    ): UserInteractionBundle? {
        val shadowRecomposeScope = ShadowRecomposeScope(recomposeScope.hashCode())
        val recomposeScopeTreeNode = treeNodeForRecomposeScope(shadowRecomposeScope)
            ?: return null

        // The composition check below compares the hash stamped on each node by toTreeNode.
        val (potentialAncestors, potentialUiInteractionTarget) =
            getPotentialAncestorsAndTargetElementForUserInteraction(
                isModifierListener,
                recomposeScopeTreeNode
            )

        // When the candidate target belongs to another composition, the roles swap: the scope's
        // own node becomes the target, and the candidate is appended to the ancestors.
        val (ancestors, uiInteractionTarget) =
            if (recomposeScopeTreeNode.shadowCompositionHash ==
                potentialUiInteractionTarget.shadowCompositionHash
            ) {
                potentialAncestors to potentialUiInteractionTarget
            } else {
                // recomposeScopeTreeNode is in a different shadow composition. It includes the target.
                potentialAncestors + potentialUiInteractionTarget to recomposeScopeTreeNode
            }

        // Take 4 ancestors at most.
        val ancestorsRequiringText = ancestors
            .filter { it.shadowCompositionHash == uiInteractionTarget.shadowCompositionHash }
            .run {
                if (isNotEmpty()) {
                    slice(maxOf(0, size - 4) until size)
                } else {
                    emptyList()
                }
            }
        val ancestorStrings = getTextForAncestors(uiInteractionTarget, ancestorsRequiringText)
        // The resolved strings go to the last ancestorStrings.size ancestors. With 7 ancestors and
        // 4 strings, ancestor 3 takes string 0 and ancestor 6 takes string 3.
        val textifiedAncestors = ancestors.mapIndexed { idx, ancestor ->
            if (idx + ancestorStrings.size >= ancestors.size) {
                val textIdx = (idx + ancestorStrings.size) - ancestors.size
                // idx, parent and size are set by hand on the copy, so it keeps the original's
                // position and range.
                ancestor.copy(text = ancestorStrings[textIdx]).apply {
                    this.idx = ancestor.idx
                    this.parent = ancestor.parent
                    this.size = ancestor.size
                }
            } else {
                ancestor
            }
        }

        // Keeps the innermost MAX_NUM_ANCESTORS entries and drops the outermost ones.
        val truncatedAncestors = if (textifiedAncestors.size <= MAX_NUM_ANCESTORS) {
            textifiedAncestors
        } else {
            textifiedAncestors.subList(
                textifiedAncestors.size - MAX_NUM_ANCESTORS,
                textifiedAncestors.size
            )
        }

        return UserInteractionBundle(uiInteractionTarget, truncatedAncestors)
    }

    /**
     * Resolves the target and ancestors, reports the interaction only while recording with the app
     * in the foreground, and writes the trace log in either case.
     */
    override fun receiveUserInteraction(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
        interactionType: InteractionType
    ) {
        val (uiInteractionTarget, truncatedAncestors) =
            getUserInteractionBundleOrNull(recomposeScope, isModifierListener) ?: run {
                // No tree node for this scope in this shadow composition: drop the event.
                HeapLogger.debug(
                    "(ShadowCompositionImpl) Dropping user interaction: no tree node exists " +
                        "for recompose scope ${recomposeScope.hashCode()} in shadow composition " +
                        "${hashCode()}. This can happen when the target lives inside reusable " +
                        "content (e.g. a Lazy/Pager item) that Compose recently reactivated " +
                        "with fresh recompose scopes and the subtree has not recomposed into " +
                        "the shadow tree yet."
                )
                return
            }

        if (ComposeAutocaptureSource.isHeapRecording() && ComposeAutocaptureSource.isAppForegrounded()) {
            Heap.trackInteraction(
                event = interactionType,
                targetInfo = buildNodeInfoList(uiInteractionTarget, truncatedAncestors),
                extraOptions = null,
                heapSdkSourceInfo = ComposeAutocaptureSource.sourceInfo,
                popupContext = null,
                activeContexts = ActiveContextsRetriever.getActiveContexts()
            )
        }

        HeapLogger.trace {
            val truncatedAncestorsString = truncatedAncestors.joinToString("|") { it.toTruncatedString() }
            "(ShadowCompositionImpl) receiveUserInteraction called. interactionType = $interactionType" +
                ". className = ${uiInteractionTarget.className}" +
                ". methodName = ${uiInteractionTarget.methodName}" +
                ". targetText = ${getTextForNode(uiInteractionTarget)}." +
                " contentDescription = ${getContentDescriptionForNode(uiInteractionTarget)}." +
                " id = ${getIdForNode(uiInteractionTarget)}." +
                " shadow composition hash = ${uiInteractionTarget.shadowCompositionHash}." +
                " ancestors = $truncatedAncestorsString"
        }
    }

    /**
     * Caches the semantics for the scope unconditionally and, when the scope already has a tree
     * node, fills in its missing id and content description.
     */
    override fun receiveSemantics(
        recomposeScope: RecomposeScope,
        trackedSemantics: TrackedSemantics
    ) {
        HeapLogger.debug(
            "(HeapInstrumentation) semantics: receivedSemantics in ShadowCompositionImpl " +
                "testTag=${trackedSemantics.testTag} contentDescription=${trackedSemantics.contentDescription}"
        )
        // Blank tags and empty descriptions become null, but only for the direct node update; the
        // cache keeps the raw semantics.
        val tag = trackedSemantics.testTag?.takeIf { it.isNotBlank() }
        val label = trackedSemantics.contentDescription?.takeIf { it.isNotEmpty() }
        val scopeKey = ShadowRecomposeScope(recomposeScope.hashCode())

        // Pre-seed cache (unconditional)
        pendingIdByScope[scopeKey] = trackedSemantics

        // Post-insertion fallback (only when scope exists)
        treeNodeForRecomposeScope(scopeKey)?.let { node ->
            if (node.id.isNullOrEmpty()) node.id = tag
            if (node.contentDescription.isNullOrEmpty()) node.contentDescription = label
        }
    }

    /**
     * Records in the shared companion map that the given composition context is hosted at this
     * scope's node, so a subcomposition linked to that context can find its ancestors here.
     */
    override fun associateCompositionContextWithComposition(
        compositionContext: Any,
        recomposeScope: RecomposeScope
    ) {
        compositionContextToCompositionLocationMap[compositionContext] = Pair(
            this,
            ShadowRecomposeScope(recomposeScope.hashCode())
        )
    }

    override fun linkToParentCompositionContext(parentCompositionContext: Any) {
        this.parentCompositionContext = parentCompositionContext
    }

    /**
     * After unlinking, getAncestorsForNode no longer prepends ancestors from the parent
     * composition.
     */
    override fun unlinkParentCompositionContext() {
        parentCompositionContext = null
    }

    private fun getParentLocation(): Pair<ShadowComposition, ShadowRecomposeScope>? {
        return parentCompositionContext?.let {
            compositionContextToCompositionLocationMap[it]
        }
    }

    /**
     * For a modifier listener, the scope's node is the target if it passes the ancestor filter.
     * Otherwise its nearest ancestor becomes the target and the rest stay ancestors; with no
     * ancestors, the node itself stays the target. For a wrapping composable, the target is the
     * first restart group inside it.
     */
    fun getPotentialAncestorsAndTargetElementForUserInteraction(
        isModifierListener: Boolean,
        recomposeScopeTreeNode: RestartGroupTreeNode
    ): Pair<List<RestartGroupTreeNode>, RestartGroupTreeNode> {
        return if (isModifierListener) {
            if (ancestorFilter.filterFunction.invoke(recomposeScopeTreeNode)) {
                getAncestorsForNode(recomposeScopeTreeNode) to recomposeScopeTreeNode
            } else {
                val untruncated = getAncestorsForNode(recomposeScopeTreeNode)
                when {
                    untruncated.isEmpty() -> untruncated to recomposeScopeTreeNode
                    else -> untruncated.subList(0, untruncated.size - 1) to untruncated.last()
                }
            }
        } else {
            // For user-interactable wrapping composables, the UI element does not have the user
            // interaction event but its child has.
            if (recomposeScopeTreeNode.isLambda) {
                throw IllegalStateException(
                    "Invalid tree node for user-interactable Composable: " +
                        "${recomposeScopeTreeNode.toTruncatedString()}."
                )
            }
            val firstChildNode = firstChild(recomposeScopeTreeNode) ?: throw IllegalStateException(
                "Wrapping composable does not have any children: " +
                    "${recomposeScopeTreeNode.toTruncatedString()}."
            )

            val candidateTargetUIElement =
                if (firstChildNode is RestartGroupTreeNode) {
                    firstChildNode
                } else {
                    // A non-restart first child is skipped by its size. With the wrapper at 10 and
                    // a first child of size 3, the target is at 14, which must still lie inside
                    // the wrapper's range.
                    val targetUIElementIdx =
                        recomposeScopeTreeNode.idx + 1 + firstChildNode.size
                    if (!recomposeScopeTreeNode.range.contains(targetUIElementIdx)) {
                        throw IllegalStateException(
                            "Unable to locate target UI element for wrapping composable: " +
                                "${recomposeScopeTreeNode.toTruncatedString()}."
                        )
                    }
                    val treeNode = treeNodeGapBuffer.get(targetUIElementIdx)
                    if (treeNode !is RestartGroupTreeNode) {
                        throw IllegalStateException(
                            "Target UI element should be instance of RestartGroupTreeNode: " +
                                treeNode.toTruncatedString() + "."
                        )
                    }
                    treeNode
                }

            getAncestorsForNode(candidateTargetUIElement) to candidateTargetUIElement
        }
    }

    /**
     * Returns every node the ancestor view yields between the first and last logical positions of
     * the buffer.
     */
    fun getAncestorArray(): Array<IndexedTreeNode> {
        val startIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, 0)
        val endIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, treeNodeGapBuffer.numElements - 1)
        return filteredViewForAncestors.get(startIdx..endIdx)
    }

    /**
     * Returns every node the text view yields between the first and last logical positions of the
     * buffer.
     */
    fun getTextArray(): Array<IndexedTreeNode> {
        val startIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, 0)
        val endIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, treeNodeGapBuffer.numElements - 1)
        return filteredViewForText.get(startIdx..endIdx)
    }

    override fun toString(): String {
        // An empty buffer prints "<empty>" instead of building a range over zero elements.
        return if (treeNodeGapBuffer.numElements > 0) {
            val startIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, 0)
            val endIdx = GapBuffer.Index.fromLogicalIndex(treeNodeGapBuffer, treeNodeGapBuffer.numElements - 1)
            treeNodeGapBuffer.get(startIdx..endIdx).joinToString(
                separator = "|"
            ) { it.toTruncatedString() }
        } else {
            "<empty>"
        }
    }

    /**
     * A size of 1 means the node covers only its own cell. Otherwise the first child is the next
     * cell, because flatten places children directly after their parent.
     */
    private fun firstChild(node: RestartGroupTreeNode): IndexedTreeNode? {
        return if (node.size == 1) {
            null
        } else {
            treeNodeGapBuffer.get(node.idx + 1)
        }
    }

    /**
     * Restart elements become RestartGroupTreeNode, stamped with this composition's hash and with
     * text and content description cut to 64 UTF-16 units; other elements become
     * DefaultsGroupTreeNode. The size set here is provisional, because flatten overwrites it.
     */
    private fun toTreeNode(
        element: SkippableGroupStackElement,
        parent: IndexedTreeNode?
    ): IndexedTreeNode {
        return if (element is RestartGroupStackElement) {
            val shadowRecomposeScope =
                ShadowRecomposeScope(element.recomposeScope.hashCode())
            RestartGroupTreeNode(
                shadowRecomposeScope = shadowRecomposeScope,
                parent = parent,
                size = element.size,
                className = element.className,
                methodName = element.methodName,
                text = element.text?.let {
                    // Only the first part of the returned pair is kept; a null result leaves the
                    // text null.
                    it.heapTruncateUtf16Length(MAX_NODE_TEXT_LENGTH)?.first
                },
                contentDescription = element.contentDescription?.let {
                    it.heapTruncateUtf16Length(MAX_NODE_CONTENT_DESCRIPTION_LENGTH)?.first
                },
                heapRedactSetting = element.heapRedactSetting,
                key = element.key,
                isLambda = element.isLambda,
                shadowCompositionHash = hashCode(),
                id = element.id
            )
        } else {
            DefaultsGroupTreeNode(parent, element.size)
        }
    }

    /**
     * Pairs the interaction target with its ancestors ordered root first, capped at
     * MAX_NUM_ANCESTORS entries.
     */
    data class UserInteractionBundle(
        val uiInteractionTarget: RestartGroupTreeNode,
        val truncatedAncestors: List<RestartGroupTreeNode>
    )

    companion object {
        private const val MAX_NODE_TEXT_LENGTH = 64
        private const val MAX_NODE_CONTENT_DESCRIPTION_LENGTH = 64
        /**
         * Caps the ancestor list kept in a UserInteractionBundle; the outermost ancestors are
         * dropped first.
         */
        private const val MAX_NUM_ANCESTORS = 29

        /**
         * Shared by all instances. It maps a composition context to the composition and scope that
         * host it, and its weak keys let entries go once a context object is collected.
         */
        private val compositionContextToCompositionLocationMap =
            WeakHashMap<Any, Pair<ShadowComposition, ShadowRecomposeScope>>()
    }
}
