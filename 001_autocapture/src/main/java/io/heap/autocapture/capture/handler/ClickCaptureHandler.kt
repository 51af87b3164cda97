/*
 * Turns clicks, long clicks, spinner selections, clickable-span taps and dialog button or list
 * item taps into TOUCH interaction events for the shared InteractionEventHandler. Each capture
 * path returns while EventSuppressor reports suppression, then calls suppress(), then drops
 * background events, and finally fills the event's active contexts and node ancestry. Long clicks
 * are captured by swapping the app's listener for a proxy that runs the original listener first
 * and records only consumed long clicks, handing any capture failure to Bailer. Spinners need
 * tagSpinnerToIgnoreFirstListenerEvent before their first callback, so that the selection fired at
 * setup is dropped.
 */
package io.heap.autocapture.capture.handler

import android.content.DialogInterface
import android.os.Build
import android.text.style.ClickableSpan
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.RequiresApi
import io.heap.autocapture.R
import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.capture.util.ActiveContextsRetriever
import io.heap.autocapture.capture.util.CaptureUtil
import io.heap.autocapture.capture.util.DialogUtils
import io.heap.autocapture.capture.util.getLinkText
import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.EventSuppressor
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.common.bail.Bailer
import io.heap.core.logs.HeapLogger

internal class ClickCaptureHandler(
    interactionEventHandler: InteractionEventHandler
) : CaptureHandler(interactionEventHandler) {

    fun captureClick(view: View?, isLongClick: Boolean = false) {
        if (view == null) {
            return
        }

        if (EventSuppressor.isSuppressing()) {
            return
        }
        // suppress() is called before the ignore and background checks, so a click on an ignored
        // view still calls it.
        EventSuppressor.suppress()

        if (ViewUtils.shouldIgnore(view) || PageviewState.isBackgroundEvent) {
            return
        }
        CaptureUtil.createInteractionEvent()?.let { event: InteractionEvent ->
            event.activeContexts = ActiveContextsRetriever.getActiveContexts()
            event.nodes = ViewUtils.buildAncestryForView(view)
            event.interactionType = InteractionType.TOUCH
            // The is_long_press property is added only for long clicks, so ordinary clicks carry
            // no such key at all.
            if (isLongClick) {
                event.sourceProperties =
                    event.sourceProperties + ("is_long_press" to isLongClick)
            }
            interactionEventHandler.handleInteractionEvent(event)
        }
    }

    /**
     * When adapterView is null the ignore flag reads as false, and the call goes on to
     * captureClick, which returns if view is also null.
     */
    fun captureOnItemSelected(adapterView: AdapterView<*>?, view: View?) {
        val ignoreInitialSpinnerEvent =
            (adapterView?.getTag(R.id.heapSpinnerSelectionIgnoreInit) as? Boolean) ?: false
        if (!ignoreInitialSpinnerEvent) {
            captureClick(view)
        } else {
            // Only the first selection after tagging is dropped; resetting the flag lets every
            // later selection be captured through captureClick on the selected item view.
            adapterView?.setTag(R.id.heapSpinnerSelectionIgnoreInit, false)
        }
    }

    fun captureSpanClick(
        span: ClickableSpan?,
        view: View?
    ) {

        if (view == null || span == null) {
            return
        }
        if (EventSuppressor.isSuppressing()) {
            return
        }
        EventSuppressor.suppress()

        if (ViewUtils.shouldIgnore(view) || PageviewState.isBackgroundEvent) {
            return
        }
        // Link text can be read only from a TextView; for any other view the nodes are kept
        // unchanged.
        val spanText =
            if (view is TextView) {
                view.getLinkText(span)
            } else {
                null
            }

        CaptureUtil.createInteractionEvent()?.let { event: InteractionEvent ->
            event.activeContexts = ActiveContextsRetriever.getActiveContexts()
            val nodes = ViewUtils.buildAncestryForView(view)
            if (nodes.isNotEmpty() && spanText != null) {
                // The first node's text is replaced with the tapped link's text, so the event
                // names the link rather than the whole text. This assignment needs a mutable list
                // from buildAncestryForView.
                nodes[0] = nodes[0].copy(text = spanText)
            }
            event.nodes = nodes
            event.interactionType = InteractionType.TOUCH
            interactionEventHandler.handleInteractionEvent(event)
        }
    }

    /**
     * Captures a click on a button or a list item of a dialog that has been
     * interacted with.
     *
     * Negative [whichButton] values identify dialog buttons; other values are list item positions.
     */
    fun captureDialogViewClick(dialog: DialogInterface?, whichButton: Int) {
        if (dialog == null) {
            return
        }

        if (EventSuppressor.isSuppressing()) {
            return
        }
        EventSuppressor.suppress()

        // This path has no shouldIgnore check, because there is no single view to test before the
        // ancestry is looked up.
        if (PageviewState.isBackgroundEvent) {
            return
        }
        // A whichButton of -1, for example, is looked up as a dialog button, while 0 or more is
        // looked up as a list item at that position.
        val ancestry: List<NodeInfo>? = if (whichButton < 0) {
            DialogUtils.getButtonAncestryFromDialog(dialog, whichButton)
        } else {
            DialogUtils.getListItemAncestryFromDialog(dialog, whichButton)
        }
        // A null ancestry means that no matching button or item view was found, so the event is
        // logged and dropped rather than sent without nodes.
        if (ancestry == null) {
            HeapLogger.debug("No valid view found for interaction event in dialog ($dialog) for button ID ($whichButton). Event will not be captured.")
            return
        }
        CaptureUtil.createInteractionEvent()?.let { event: InteractionEvent ->
            event.activeContexts = ActiveContextsRetriever.getActiveContexts()
            event.nodes = ancestry
            event.interactionType = InteractionType.TOUCH
            interactionEventHandler.handleInteractionEvent(event)
        }
    }

    /**
     * Spinners fire an OnItemSelectedListener on creation, so we need to track the spinners that have been set with an
     * OnItemSelectedListener so we can ignore the initial event.
     */
    fun tagSpinnerToIgnoreFirstListenerEvent(spinner: Spinner?) {
        // The flag is read and cleared by captureOnItemSelected on the first selection callback.
        spinner?.setTag(R.id.heapSpinnerSelectionIgnoreInit, true)
    }

    /**
     * Creates a new proxy [View.OnLongClickListener] which wraps around the original one
     * provided. The proxy supports the full versions of the onLongClick functions. It executes the
     * [View.OnLongClickListener] passed in first and then performs Heap's autocapture business after.
     * This prevents clients's [View.OnLongClickListener] from being disrupted by Heap's autocapture business.
     *
     * If the original listener's [View.OnLongClickListener.onLongClick] returns `true`, the proxy calls
     * [ClickCaptureHandler.captureClick] with the clicked view. This allows Heap to capture long clicks on elements
     * without clients having to change their listener implementation.
     *
     * It is the client's responsibility to ensure [View.OnLongClickListener] functionality is not lost.
     */
    fun unsafeReplaceOnLongClickListener(
        view: View,
        onLongClickListener: View.OnLongClickListener?
    ) {
        // A null listener leaves the view's current long-click listener untouched instead of
        // clearing it.
        onLongClickListener?.let {
            val passThroughOnLongClickListener = object : View.OnLongClickListener {
                override fun onLongClick(clickedView: View): Boolean {
                    // The original listener runs outside the try, so its own exceptions reach the
                    // caller unchanged, and its result is the value the proxy always returns.
                    val originalListenerConsumedEventReturnValue =
                        onLongClickListener.onLongClick(clickedView)
                    return try {
                        // Once Bailer has bailed, capture is skipped entirely, but the original
                        // result is still returned.
                        if (Bailer.hasBailed()) {
                            return originalListenerConsumedEventReturnValue
                        }
                        // Only capture long click events that were "consumed" by the listener
                        if (originalListenerConsumedEventReturnValue) {
                            captureClick(clickedView, true)
                        }
                        originalListenerConsumedEventReturnValue
                    } catch (td: ThreadDeath) {
                        throw td // ensure we rethrow ThreadDeath
                    } catch (t: Throwable) {
                        // Any failure inside capture is passed to Bailer, and the original result
                        // is still returned, so the app's long-click handling is unaffected.
                        Bailer.bail(t)
                        originalListenerConsumedEventReturnValue
                    }
                }

                // This callback is forwarded straight to the original listener and records no
                // event.
                @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                override fun onLongClickUseDefaultHapticFeedback(
                    clickedView: View
                ): Boolean = onLongClickListener.onLongClickUseDefaultHapticFeedback(clickedView)
            }
            view.setOnLongClickListener(passThroughOnLongClickListener)
        }
    }

    fun unsafeReplaceOnItemLongClickListener(
        view: AdapterView<*>,
        onItemLongClickListener: AdapterView.OnItemLongClickListener?
    ) {
        onItemLongClickListener?.let {
            val passThroughOnLongItemClickListener =
                AdapterView.OnItemLongClickListener { parent, clickedView, position, id ->
                    val originalListenerConsumedEventReturnValue =
                        onItemLongClickListener.onItemLongClick(
                            parent, clickedView, position, id
                        )
                    try {
                        if (Bailer.hasBailed()) {
                            return@OnItemLongClickListener originalListenerConsumedEventReturnValue
                        }
                        // Only capture long click events that were "consumed" by the listener
                        if (originalListenerConsumedEventReturnValue) {
                            // The item view, not the AdapterView, is recorded, and is marked as a
                            // long press.
                            captureClick(clickedView, true)
                        }
                        originalListenerConsumedEventReturnValue
                    } catch (td: ThreadDeath) {
                        throw td // ensure we rethrow ThreadDeath
                    } catch (t: Throwable) {
                        Bailer.bail(t)
                        originalListenerConsumedEventReturnValue
                    }
                }
            view.setOnItemLongClickListener(passThroughOnLongItemClickListener)
        }
    }
}
