/*
 * Exposes static entry points, also callable from Java, that add or remove the view autocapture
 * source and mark individual views to be ignored, redacted, given replacement text or have toggle
 * values captured. Every per-view call uses the same guard: once Bailer reports a bail, the call
 * does nothing. Otherwise it delegates to ViewUtils or to the source's companion. Any Throwable
 * except ThreadDeath is handed to Bailer.bail and swallowed, so the host app never sees it.
 */
package io.heap.autocapture

import android.content.Context
import android.view.View
import android.widget.CompoundButton

import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.control.BuildtimeAppData
import io.heap.autocapture.util.UnsafeRunBailed
import io.heap.autocapture.util.UnsafeRunFailure
import io.heap.autocapture.util.UnsafeRunResult
import io.heap.autocapture.util.UnsafeRunSuccess
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.common.bail.Bailer
import io.heap.core.logs.HeapLogger

@Suppress("unused")
object ViewAutocaptureSDK {
    /**
     * JvmOverloads generates a no-argument overload for Java callers, so register() adds the
     * source with isDefault false.
     */
    @JvmOverloads
    @JvmStatic
    fun register(isDefault: Boolean = false) {
        HeapLogger.debug("Attempting to register ${ViewAutocaptureSource.INSTANCE.name}.")
        Heap.addSource(ViewAutocaptureSource.INSTANCE, isDefault)
    }

    @JvmStatic
    fun deregister() {
        HeapLogger.debug("Attempting to deregister ${ViewAutocaptureSource.INSTANCE.name}.")
        // Removal is by name, and that name comes from the same single INSTANCE that register
        // adds, so this undoes register.
        Heap.removeSource(ViewAutocaptureSource.INSTANCE.name)
    }

    /**
     * Automatic initialization from the build-time data: registers the source and starts
     * recording for [envId] with the options that the app's build set.
     */
    internal fun autoRegister(context: Context, envId: String) {
        register(isDefault = true)
        Heap.startRecording(
            context,
            envId,
            Options(
                baseUri = BuildtimeAppData.baseUri,
                uploadInterval = BuildtimeAppData.uploadInterval,
                captureAdvertiserId = BuildtimeAppData.captureAdvertiserId,
                disableTextCapture = BuildtimeAppData.disableTextCapture
            )
        )
    }

    @JvmStatic
    fun ignoreInteractions(view: View?) {
        // The result records which branch ran (bailed, success or failure). It is not returned, so
        // callers get no signal in any case.
        @Suppress("UNUSED_VARIABLE") val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                ViewUtils.ignoreView(view)
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            // ThreadDeath is caught and rethrown before the general Throwable catch, so a thread
            // being stopped is not turned into a bail.
            throw td
        } catch (t: Throwable) {
            // The failure goes to Bailer instead of propagating to the app's call site, and the
            // call then ends normally.
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }

    /**
     * The redactText and overrideTargetText functions are used to prevent text from being captured
     * from views.
     */
    @JvmStatic
    fun redactText(view: View?) {
        @Suppress("UNUSED_VARIABLE") val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                ViewUtils.redactTextForView(view)
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }

    /**
     * The redactText and overrideTargetText functions are used to prevent text from being captured
     * from views.
     */
    @JvmStatic
    fun overrideTargetText(view: View?, text: String?) {
        @Suppress("UNUSED_VARIABLE") val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                // A null text is passed straight through; clearTargetTextOverride relies on this
                // to remove an earlier override.
                ViewUtils.overrideTextForView(view, text)
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }

    /**
     * Clearing is written as an override with null, so it gets the same bail guard and exception
     * handling.
     */
    @JvmStatic
    fun clearTargetTextOverride(view: View?) = overrideTargetText(view, null)

    @JvmStatic
    fun setShouldCaptureValueOnToggleChangeEvents(shouldCaptureValue: Boolean) {
        @Suppress("UNUSED_VARIABLE")
        val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                // Writes a flag held by the shared source instance through the companion setter,
                // so it is not tied to any one view. The enable and disable methods below act per
                // control instead.
                ViewAutocaptureSource.shouldCaptureValueOnToggleChangeEvents = shouldCaptureValue
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }
    /**
     * Allows the Heap SDK to capture the value for the given toggle control whenever it is changed.
     */
    @JvmStatic
    fun enableToggleValueChangeCapture(toggleControl: CompoundButton?) {
        @Suppress("UNUSED_VARIABLE")
        val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                ViewUtils.shouldCaptureToggleValueChange(toggleControl, true)
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }

    /**
     * Disables the Heap SDK from capturing the value for the given toggle control whenever it is changed.
     * This method reverses any prior calls to [enableToggleValueChangeCapture].
     */
    @JvmStatic
    fun disableToggleValueChangeCapture(toggleControl: CompoundButton?) {
        @Suppress("UNUSED_VARIABLE")
        val result: UnsafeRunResult = try {
            if (Bailer.hasBailed()) {
                UnsafeRunBailed
            } else {
                // Passes false to the same ViewUtils call that enable uses with true, which is how
                // it reverses an earlier enable for this control.
                ViewUtils.shouldCaptureToggleValueChange(toggleControl, false)
                UnsafeRunSuccess
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            UnsafeRunFailure
        }
    }
}
