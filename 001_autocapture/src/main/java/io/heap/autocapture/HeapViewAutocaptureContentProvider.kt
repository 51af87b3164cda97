/*
 * Sets up Heap View Autocapture from a ContentProvider's onCreate, using build-time settings.
 * onCreate wraps the setup so that failures go to Bailer and the method returns false instead of
 * throwing. The setup applies the log level, requires a Context whose applicationContext is an
 * Application, and registers the shared ActivityLifecycleSuppressionCallbacks with it. It then
 * adds FragmentState and DebouncingComponentTransitionHandler as listeners on that object. When
 * auto-init is enabled it registers the SDK with the build-time env ID. All data operations are
 * empty stubs.
 */
package io.heap.autocapture

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import io.heap.autocapture.capture.util.DebouncingComponentTransitionHandler
import io.heap.autocapture.capture.util.FragmentState
import io.heap.autocapture.control.ActivityLifecycleSuppressionCallbacks
import io.heap.autocapture.control.BuildtimeAppData
import io.heap.core.Heap
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.HeapException
import io.heap.core.logs.HeapLogger

/**
 * A `ContentProvider` to automatically initialize the Heap View Autocapture SDK.
 */
internal class HeapViewAutocaptureContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return try {
            unsafeOnCreate()
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
            false
        }
    }

    private fun unsafeOnCreate(): Boolean {
        // Set log level based on build-time config
        Heap.setLogLevel(BuildtimeAppData.logLevel)

        if (context == null) {
            // This exception is caught in onCreate and passed to Bailer, so the provider reports
            // false.
            throw HeapException("No context found in HeapViewAutocaptureContentProvider. " +
                "Heap View Autocapture SDK will not run.")
        }

        // Inside run, this is the Context, which is what autoRegister receives below.
        context?.run {
            val app = applicationContext as? Application
            if (app == null) {
                throw HeapException(
                    "No application found in HeapViewAutocaptureContentProvider. " +
                        "Unable to register lifecycle callbacks. " +
                        "Heap View Autocapture SDK will not run.")
            }
            // The same singleton is registered with the application and then given both listeners.
            app.registerActivityLifecycleCallbacks(ActivityLifecycleSuppressionCallbacks.INSTANCE)

            ActivityLifecycleSuppressionCallbacks.INSTANCE.registerActivityTransitionListener(FragmentState.INSTANCE)
            ActivityLifecycleSuppressionCallbacks.INSTANCE.registerConfigChangeListener(
                DebouncingComponentTransitionHandler.INSTANCE)

            // Automatic SDK initialization
            if (BuildtimeAppData.autoInitEnabled) {
                val envId = BuildtimeAppData.autoInitEnvId
                if (envId == null) {
                    HeapLogger.debug("Invalid build-time configuration for automatic " +
                        "initialization. Failed to retrieve a non-empty string for env ID " +
                        "(ext.heapEnvId) when automatic initialization was enabled (ext" +
                        ".heapAutoInit = true). Check your configuration of Heap in your " +
                        "app module's build.gradle/build.gradle.kts file. " +
                        "Skipping automatic initialization.")
                    // run is inline, so this returns false from unsafeOnCreate itself. The
                    // lifecycle callbacks registered above stay in place; only SDK registration is
                    // skipped.
                    return false
                }

                ViewAutocaptureSDK.autoRegister(this, envId)
            }
        }

        return true
    }

    ////////////////////////////// Stubs to satisfy contract. /////////////////////////////////////

    override fun query(uri: Uri,
                       projection: Array<out String>?,
                       selection: String?,
                       selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? {
        // This provider exposes no data: reads return null and writes report zero affected rows.
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri,
                        values: ContentValues?,
                        selection: String?,
                        selectionArgs: Array<out String>?): Int {
        return 0
    }
}
