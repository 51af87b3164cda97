/*
 * Follows activity starts and stops to find hand-offs between activities and configuration-change
 * recreations. It reports their edges to EventSuppressor and to registered listeners. A start
 * while another activity is started opens a transition, and the next stop that leaves activities
 * running closes it. A stop flagged as changing configurations makes the following start report a
 * completed config change instead. Every other callback only calls EventSuppressor.suppress.
 */
package io.heap.autocapture.control

import android.app.Activity
import android.app.Application
import android.os.Bundle

import io.heap.autocapture.util.runUnsafe

/**
 * For events from activities, we want to suppress events during activity transitions.
 *
 * This class keeps track of when activity transitions start and stop. A shared instance is
 * available through [INSTANCE].
 */
internal class ActivityLifecycleSuppressionCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped activities; zero means none is started.
     */
    var counter = 0
    var configChangeInProgress = false
    var activityTransitionInProgress = false

    /**
     * Kept in registration order and never removed; a listener registered twice is notified twice.
     */
    private val activityTransitionListeners = arrayListOf<ActivityTransitionListener>()
    private val configChangeListeners = arrayListOf<ConfigChangeListener>()

    fun registerActivityTransitionListener(listener: ActivityTransitionListener) {
        activityTransitionListeners.add(listener)
    }

    fun registerConfigChangeListener(listener: ConfigChangeListener) {
        configChangeListeners.add(listener)
    }

    private fun notifyActivityTransitionStarted() =
        activityTransitionListeners.forEach { it.onActivityTransitionStarted() }

    private fun notifyActivityTransitionCompleted() =
        activityTransitionListeners.forEach { it.onActivityTransitionCompleted() }

    private fun notifyConfigChangeStarted() =
        configChangeListeners.forEach { it.onConfigChangeStarted() }

    private fun notifyConfigChangeCompleted() =
        configChangeListeners.forEach { it.onConfigChangeCompleted() }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        runUnsafe {
            EventSuppressor.suppress()
        }
    }

    /**
     * Example: A is started (counter 1) and launches B. B's start sees counter 1, opens a
     * transition and raises counter to 2. A's stop then lowers it to 1 and closes the transition.
     */
    override fun onActivityStarted(activity: Activity) {
        runUnsafe {
            val triggeredByConfigChange = configChangeInProgress
            configChangeInProgress = false
            if (!triggeredByConfigChange) {
                if (counter == 0) {
                    EventSuppressor.suppress()
                } else {
                    EventSuppressor.startActivityTransition()
                    activityTransitionInProgress = true

                    notifyActivityTransitionStarted()
                }
            } else {
                // The start that follows a config-change stop closes that change and opens no
                // transition.
                notifyConfigChangeCompleted()
            }

            counter += 1
        }
    }

    override fun onActivityResumed(activity: Activity) {
        runUnsafe {
            EventSuppressor.suppress()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        runUnsafe {
            EventSuppressor.suppress()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        runUnsafe {
            // On rotation the only activity stops and counter reaches 0, but suppress is skipped
            // because this flag is set. The recreated activity's start clears the flag.
            if (activity.isChangingConfigurations) {
                configChangeInProgress = true
                notifyConfigChangeStarted()
            }

            counter -= 1

            if (counter == 0) {
                // Reaching this point means that all activities have stopped.
                if (!configChangeInProgress) {
                    EventSuppressor.suppress()
                }
            } else if (activityTransitionInProgress) {
                EventSuppressor.stopActivityTransition()
                activityTransitionInProgress = false

                notifyActivityTransitionCompleted()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        runUnsafe {
            EventSuppressor.suppress()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        runUnsafe {
            EventSuppressor.suppress()
        }
    }

    internal interface ActivityTransitionListener {
        fun onActivityTransitionStarted()

        fun onActivityTransitionCompleted()
    }

    internal interface ConfigChangeListener {
        fun onConfigChangeStarted()

        fun onConfigChangeCompleted()
    }

    companion object {
        val INSTANCE = ActivityLifecycleSuppressionCallbacks()
    }
}
