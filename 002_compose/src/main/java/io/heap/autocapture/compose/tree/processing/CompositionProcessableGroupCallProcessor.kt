/*
 * Collects the group start, skip and end notifications that the Compose runtime reports into a
 * pending batch, and passes that batch to the shadow composition only when every captured start
 * has been closed by a matching end. A stack of open-group frames mirrors the captured starts, and
 * each end or skip must match the frame on top or it is dropped as an orphan. A lost end is
 * detected in two ways: a restart scope that opens again while it is still open, or a batch that
 * reaches a size cap. Either case abandons the batch and resets the batch, stack, scope set and
 * nesting count together. Interaction, semantics and composition-linking calls bypass the batch
 * and go straight to the shadow composition.
 */
package io.heap.autocapture.compose.tree.processing

import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.RecomposeScope
import io.heap.autocapture.compose.tree.ShadowCompositionImpl
import io.heap.autocapture.compose.tree.TrackedSemantics
import io.heap.autocapture.compose.tree.interfaces.AttributedProcessableGroupCallProcessor
import io.heap.autocapture.compose.tree.interfaces.ProcessableGroupCallProcessor
import io.heap.autocapture.compose.tree.interfaces.ShadowComposition
import io.heap.autocapture.compose.tree.processing.calls.AfterSkipToGroupEndCall
import io.heap.autocapture.compose.tree.processing.calls.BeforeSkipToGroupEndCall
import io.heap.autocapture.compose.tree.processing.calls.EndDefaultsGroupCall
import io.heap.autocapture.compose.tree.processing.calls.EndRestartGroupCall
import io.heap.autocapture.compose.tree.processing.calls.ProcessableGroupCall
import io.heap.autocapture.compose.tree.processing.calls.StartDefaultsGroupCall
import io.heap.autocapture.compose.tree.processing.calls.StartRestartGroupCall
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.logs.HeapLogger
import kotlin.collections.ArrayDeque

/**
 * This class collects [ProcessableGroupCall] operations dictated by Compose Runtime calls,
 * tracks which captured groups are open, and delivers each complete top-level batch of
 * group calls to [ShadowComposition].
 *
 * @param shadowComposition an interface object that is responsible for building the compose
 * tree.
 */
internal class CompositionProcessableGroupCallProcessor (
    private val shadowComposition: ShadowComposition
) : AttributedProcessableGroupCallProcessor {

    /**
     * Each processor it creates gets its own fresh ShadowCompositionImpl, so processors never
     * share a shadow tree or pending state.
     */
    class Factory : ProcessableGroupCallProcessor.Factory {
        override fun create(): ProcessableGroupCallProcessor =
            CompositionProcessableGroupCallProcessor(ShadowCompositionImpl())
    }

    /**
     * After a flush or abandon, this is reassigned to a new list rather than cleared, which leaves
     * the list already handed to the shadow composition untouched.
     */
    private var pendingProcessableGroupCalls = mutableListOf<ProcessableGroupCall>()
    /**
     * Incremented by restart and defaults starts and decremented by their ends, so it moves in
     * step with pendingOpenGroups.size. Zero means no captured group is open.
     */
    private var pendingGroupNestingLevel = 0

    // One frame per open captured group expected to close via beforeEndRestartGroup /
    // beforeEndDefaultsGroup, pushed when its start call is captured.
    private val pendingOpenGroups = ArrayDeque<PendingOpenGroup>()

    // Recompose-scope hashes of currently-open RestartGroup frames, used to detect the
    // "open group lost its EndCall" condition when a new StartRestartGroupCall arrives.
    private val openRestartScopeHashes = HashSet<Int>()

    /**
     * For defaults frames, scopeHashCode is always 0 and no matching path reads it; only restart
     * frames are matched by scope.
     */
    private data class PendingOpenGroup(
        val isDefaults: Boolean,
        val scopeHashCode: Int,
    )

    /**
     * These delegations to shadowComposition never read or change the pending batch, the stack or
     * the nesting count, so nothing here depends on nesting level.
     */
    override fun associateCompositionContextWithComposition(
        compositionContext: CompositionContext,
        recomposeScope: RecomposeScope,
    ) {
        shadowComposition.associateCompositionContextWithComposition(
            compositionContext,
            recomposeScope,
        )
    }

    override fun associateChildCompositionWithParent(compositionContext: CompositionContext) {
        shadowComposition.linkToParentCompositionContext(compositionContext)
    }

    override fun unassociateChildCompositionWithParent() {
        shadowComposition.unlinkParentCompositionContext()
    }

    override fun receiveUserInteraction(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
        interactionType: InteractionType,
    ) {
        shadowComposition.receiveUserInteraction(
            recomposeScope,
            isModifierListener,
            interactionType,
        )
    }

    /**
     * Calls still pending in this processor have not yet been passed to shadowComposition when
     * this builds its list.
     */
    override fun buildNodeInfoList(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
    ): List<NodeInfo> =
        shadowComposition.buildNodeInfoList(recomposeScope, isModifierListener)

    /**
     * For the lambda variant, className is the runtime class name of block and methodName is the
     * fixed "invoke", or both are null if block is null. Text, description and redaction are
     * always null, and isLambda is true.
     */
    override fun afterStartRestartGroup(
        recomposeScope: RecomposeScope,
        block: Any?,
        key: Int,
    ) {
        // The elvis branch runs only when block is null: it logs, and because also returns its
        // receiver, methodName is null.
        val methodName = block?.let { "invoke" } ?: null.also {
            HeapLogger.debug(
                "(CompositionProcessableGroupCallProcessor) Null block parameter detected for" +
                    " recompose scope: ${recomposeScope.hashCode()}. Debugging information from Heap will not" +
                    " include the class or method name of the lambda parameter associated with this recompose" +
                    " scope."
            )
        }
        afterStartRestartGroupPrivate(
            recomposeScope,
            block?.javaClass?.name,
            methodName,
            text = null,
            contentDescription = null,
            heapRedactSetting = null,
            key,
            isLambda = true,
        )
    }

    /**
     * Caller-supplied metadata is recorded as given, with isLambda false.
     */
    override fun afterStartRestartGroup(
        recomposeScope: RecomposeScope,
        className: String,
        methodName: String,
        text: String?,
        contentDescription: String?,
        heapRedactSetting: Boolean?,
        key: Int,
    ) {
        afterStartRestartGroupPrivate(
            recomposeScope,
            className,
            methodName,
            text,
            contentDescription,
            heapRedactSetting,
            key,
            isLambda = false,
        )
    }

    /**
     * The order of steps is: detect a reopened scope, check the cap, then record the call.
     * Example: scope 42 opens, its end never arrives, and 42 starts again. The set holds 42, so
     * the batch is abandoned, and 42 is then pushed as the only open frame with nesting 1.
     */
    private fun afterStartRestartGroupPrivate(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
        text: String?,
        contentDescription: String?,
        heapRedactSetting: Boolean?,
        key: Int,
        isLambda: Boolean,
    ) {
        // Scopes are identified only by hashCode here, in the frames and in
        // openRestartScopeHashes.
        val scopeHash = recomposeScope.hashCode()
        // If this scope re-opens while its earlier open group was never ended, the earlier
        // group's end call was not captured: discard the pending batch so the upcoming
        // entry lands against clean state.
        if (scopeHash in openRestartScopeHashes) {
            abandonPendingCapture(
                "StartRestartGroupCall for recompose scope $scopeHash arrived while a captured" +
                    " group for the same scope is still open, meaning the earlier group's Composer.end call" +
                    " was not captured (likely an uninstrumented end call site)."
                    + attribution(className, methodName)
            )
        }
        // The cap is checked before each start or skip is appended. End calls do not check it, so
        // an end that arrives near the cap still closes its group and can flush.
        enforcePendingCap()
        pendingGroupNestingLevel++
        openRestartScopeHashes.add(scopeHash)
        // The frame and the set entry are added together and removed together in
        // beforeEndRestartGroup.
        pendingOpenGroups.addLast(PendingOpenGroup(isDefaults = false, scopeHashCode = scopeHash))
        pendingProcessableGroupCalls.add(
            StartRestartGroupCall(
                recomposeScope,
                className,
                methodName,
                text,
                contentDescription,
                heapRedactSetting,
                key,
                isLambda,
            )
        )
    }

    /**
     * A skip targets the innermost open restart group. When a defaults-group frame is on top,
     * the skip is matched against the restart-group frame directly beneath it instead.
     */
    private fun skipMatchesOpenGroup(recomposeScope: RecomposeScope): Boolean {
        // Example: with stack [restart 7, defaults] and a skip for scope 7, the top is defaults,
        // so the frame beneath it is checked and matches. An empty stack returns false.
        val top = pendingOpenGroups.lastOrNull() ?: return false
        if (!top.isDefaults) return top.scopeHashCode == recomposeScope.hashCode()
        // getOrNull returns null when the defaults frame is alone, so the size - 2 index of -1
        // yields false rather than throwing.
        val beneath = pendingOpenGroups.getOrNull(pendingOpenGroups.size - 2) ?: return false
        return !beneath.isDefaults && beneath.scopeHashCode == recomposeScope.hashCode()
    }

    /**
     * Returns an empty string when both names are null, so a log for an unattributed call ends
     * right after its reason.
     */
    private fun attribution(className: String?, methodName: String?): String =
        if (className == null && methodName == null) "" else " Call site: class = $className," +
            " method = $methodName."

    /**
     * Abandons the in-flight capture batch and resynchronizes the stream, recovering from a group
     * whose paired end call was lost (group structure here is positional, so a lost end would
     * otherwise desynchronize every later entry). The abandoned batch is logged.
     */
    private fun abandonPendingCapture(reason: String) {
        HeapLogger.debug(
            "(CompositionProcessableGroupCallProcessor) Abandoning" +
                " ${pendingProcessableGroupCalls.size} pending call(s) across" +
                " $pendingGroupNestingLevel open group(s): $reason Capture resynchronizes on the" +
                " next captured call; Ends belonging to the discarded groups will be dropped as" +
                " orphans. Affected content re-enters the shadow composition on its next full" +
                " recomposition."
        )
        // All four pieces of state are reset together, which keeps the stack, the set and the
        // nesting count consistent. Ends for the discarded groups later find no frame and are
        // dropped as orphans.
        pendingProcessableGroupCalls = mutableListOf()
        pendingOpenGroups.clear()
        openRestartScopeHashes.clear()
        pendingGroupNestingLevel = 0
    }

    /**
     * Backstop against unbounded batch growth when a captured group's end call never arrives.
     */
    private fun enforcePendingCap() {
        // Example: a batch holding 50,000 calls with nesting still above 0 is abandoned on the
        // next start or skip call.
        if (pendingProcessableGroupCalls.size >= MAX_PENDING_PROCESSABLE_CALLS) {
            abandonPendingCapture(
                "the pending capture batch reached $MAX_PENDING_PROCESSABLE_CALLS calls without" +
                    " ever returning to nesting level 0, meaning at least one captured group's" +
                    " Composer.end call is never arriving (likely an uninstrumented end call" +
                    " site)."
            )
        }
    }

    /**
     * A call arrived with no matching open captured group to attach to: its start call was never
     * captured (an uninstrumented call site). Drop it rather than corrupting the captured
     * stream's pairing.
     */
    private fun dropOrphanedCall(callDescription: String, className: String?, methodName: String?) {
        HeapLogger.debug(
            "(CompositionProcessableGroupCallProcessor) Dropping orphaned" +
                " $callDescription received with no matching open group in the captured stream." +
                " This indicates the group's Composer.start call was not captured (likely an" +
                " uninstrumented call site). Dropping the call preserves the pairing of the" +
                " captured stream; the affected group will simply be absent from the shadow" +
                " composition."
                + attribution(className, methodName)
        )
        // Calls left pending outside of any open pass are discarded.
        if (pendingGroupNestingLevel == 0 && pendingProcessableGroupCalls.isNotEmpty()) {
            HeapLogger.debug(
                "(CompositionProcessableGroupCallProcessor) Discarding" +
                    " ${pendingProcessableGroupCalls.size} pending call(s) accumulated outside" +
                    " of an open composition pass."
            )
            pendingProcessableGroupCalls = mutableListOf()
        }
    }

    override fun afterStartDefaultsGroup() {
        afterStartDefaultsGroup(className = null, methodName = null)
    }

    /**
     * The cap runs first, so an abandon here empties the stack and this call is then dropped as an
     * orphan.
     */
    override fun afterStartDefaultsGroup(className: String?, methodName: String?) {
        enforcePendingCap()
        // Because of the != false test, an empty stack (null) or a defaults frame on top both
        // count as orphans. A defaults group may open only directly inside an open restart group.
        if (pendingOpenGroups.lastOrNull()?.isDefaults != false) {
            dropOrphanedCall("StartDefaultsGroupCall", className, methodName)
            return
        }
        pendingGroupNestingLevel++
        pendingOpenGroups.addLast(PendingOpenGroup(isDefaults = true, scopeHashCode = 0))
        pendingProcessableGroupCalls.add(StartDefaultsGroupCall())
    }

    override fun beforeSkipToGroupEnd(recomposeScope: RecomposeScope) {
        // These null-attribution overloads forward with null names, so any orphan log they trigger
        // has no call-site suffix.
        beforeSkipToGroupEnd(recomposeScope, className = null, methodName = null)
    }

    override fun beforeSkipToGroupEnd(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        enforcePendingCap()
        // Skip calls push no frame and leave nesting unchanged; they are only recorded between
        // their group's start and end.
        if (!skipMatchesOpenGroup(recomposeScope)) {
            dropOrphanedCall(
                "BeforeSkipToGroupEndCall (recompose scope ${recomposeScope.hashCode()})",
                className,
                methodName,
            )
            return
        }
        pendingProcessableGroupCalls.add(BeforeSkipToGroupEndCall(recomposeScope))
    }

    override fun afterSkipToGroupEnd(recomposeScope: RecomposeScope) {
        afterSkipToGroupEnd(recomposeScope, className = null, methodName = null)
    }

    override fun afterSkipToGroupEnd(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        enforcePendingCap()
        // This check is the same as the one for the before-skip call, so a pair of skip calls for
        // one scope is either recorded together or dropped together, unless an abandon falls
        // between them.
        if (!skipMatchesOpenGroup(recomposeScope)) {
            dropOrphanedCall(
                "AfterSkipToGroupEndCall (recompose scope ${recomposeScope.hashCode()})",
                className,
                methodName,
            )
            return
        }
        pendingProcessableGroupCalls.add(AfterSkipToGroupEndCall(recomposeScope))
    }

    override fun beforeEndDefaultsGroup() {
        beforeEndDefaultsGroup(className = null, methodName = null)
    }

    override fun beforeEndDefaultsGroup(className: String?, methodName: String?) {
        // Because of the != true test, an empty stack or a restart frame on top makes this end an
        // orphan. No cap check precedes it.
        if (pendingOpenGroups.lastOrNull()?.isDefaults != true) {
            dropOrphanedCall("EndDefaultsGroupCall", className, methodName)
            return
        }
        pendingOpenGroups.removeLast()
        pendingProcessableGroupCalls.add(EndDefaultsGroupCall())
        pendingGroupNestingLevel--
    }

    override fun beforeEndRestartGroup(recomposeScope: RecomposeScope) {
        beforeEndRestartGroup(recomposeScope, className = null, methodName = null)
    }

    override fun beforeEndRestartGroup(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        val top = pendingOpenGroups.lastOrNull()
        // A null top makes isDefaults null, which is != false, so an empty stack drops the call.
        // Example: with stack [restart 5, restart 9], an end for scope 5 sees 9 on top and is
        // dropped, and both frames stay open.
        if (top?.isDefaults != false || top.scopeHashCode != recomposeScope.hashCode()) {
            dropOrphanedCall(
                "EndRestartGroupCall (recompose scope ${recomposeScope.hashCode()})",
                className,
                methodName,
            )
            return
        }
        pendingOpenGroups.removeLast()
        // Removing the hash lets this scope start again later without triggering the lost-end
        // abandon.
        openRestartScopeHashes.remove(top.scopeHashCode)
        pendingProcessableGroupCalls.add(EndRestartGroupCall(recomposeScope))
        pendingGroupNestingLevel--
        // Only a well-formed top-level close flushes the batch (once the nesting returns to 0).
        if (pendingGroupNestingLevel == 0) {
            // Example: restart start, defaults start, defaults end, restart end moves nesting
            // through 1, 2, 1, 0, so all four calls are handed over in one batch.
            shadowComposition.processRestartAndDefaultsGroupCalls(pendingProcessableGroupCalls)
            pendingProcessableGroupCalls = mutableListOf()
        }
    }

    override fun onSemanticsObserved(
        recomposeScope: RecomposeScope,
        trackedSemantics: TrackedSemantics,
    ) {
        // Semantics skip the batch, so they can reach shadowComposition before the batch holding
        // the start call for that scope has been flushed.
        shadowComposition.receiveSemantics(recomposeScope, trackedSemantics)
    }

    /**
     * The cap is compared against the pending list size only in enforcePendingCap.
     */
    companion object {
        // Upper bound on pending calls before the in-flight batch is abandoned.
        const val MAX_PENDING_PROCESSABLE_CALLS = 50_000
    }
}
