/*
 * Stand-in for the core SDK's plug-in contract (io.heap.core.api.plugin.contract), which is the
 * maker's and can't be had here. Heap calls these on every registered source.
 */
package io.heap.core.api.plugin.contract

import com.contentsquare.core.statemanager.model.PaConfig
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

interface Source {
    val name: String
    val version: String

    suspend fun activePageview(sessionId: String, timestamp: Date): Pageview?
    suspend fun onApplicationBackgrounded(timestamp: Date)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onStartRecording(paConfig: PaConfig)
    suspend fun onStopRecording()
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?
}
