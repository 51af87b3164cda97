/*
 * Stand-in for the core SDK's entry point (io.heap.core), which is the maker's and can't be had
 * here. It keeps the registered sources, runs a recording session, follows the app's activities
 * and hands each change to every source, and records the events that the sources send by logging
 * them at INFO through HeapLogger. Nothing is uploaded.
 */
package io.heap.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.contentsquare.core.statemanager.model.PaConfig
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.bail.Bailer
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogLevel
import kotlinx.coroutines.runBlocking
import java.util.Date
import java.util.UUID

/**
 * Unlike the Heap SDK, which sends recorded events to Heap's servers, every track call and every
 * commit here ends in one INFO log line and is not kept, and the track calls return early only
 * while no session is set. A new random session id is made only on each startRecording call.
 * Lifecycle callbacks are registered once for each application object and feed the foreground
 * state and resumed activity that startRecording replays.
 */
object Heap {
    private class Registration(val source: Source, val isDefault: Boolean)

    private val sources = LinkedHashMap<String, Registration>()
    private var paConfig: PaConfig? = null
    private var sessionId: String? = null
    private var foregrounded = false
    private var followedApplication: Application? = null
    private var resumedActivity: ActivityInfo? = null

    @JvmStatic
    fun addSource(source: Source, isDefault: Boolean) {
        val config = synchronized(this) {
            sources[source.name] = Registration(source, isDefault)
            paConfig
        }
        HeapLogger.debug("Added source ${source.name} ${source.version} (default: $isDefault).")
        if (config != null) notify(listOf(source)) { onStartRecording(config) }
    }

    @JvmStatic
    fun removeSource(name: String) {
        val (removed, recording) = synchronized(this) { sources.remove(name) to (paConfig != null) }
        HeapLogger.debug("Removed source $name.")
        if (removed != null && recording) notify(listOf(removed.source)) { onStopRecording() }
    }

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        HeapLogger.logLevel = level
    }

    /**
     * Starts recording, in a new session, for the environment [envId]; a call while recording
     * starts a new session. An activity that is resumed then is passed on as if newly resumed.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(context: Context, envId: String, options: Options = Options()) {
        val config = PaConfig(
            PaConfig.Autocapture(
                interaction = PaConfig.Interaction(
                    enableTextCapture = !options.disableTextCapture,
                    enableAccessibilityLabelCapture = true
                ),
                pageview = PaConfig.Pageview(enabled = true)
            )
        )
        val session = UUID.randomUUID().toString()
        synchronized(this) {
            paConfig = config
            sessionId = session
        }
        followActivities(context.applicationContext as Application)
        HeapLogger.info("Recording started for environment $envId, session $session.")
        notify { onStartRecording(config) }
        val now = Date()
        notify { onSessionStart(session, now, foregrounded) }
        val resumed = resumedActivity
        if (foregrounded && resumed != null) {
            notify { onApplicationForegrounded(now) }
            notify { onActivityForegrounded(resumed, now) }
        }
    }

    @JvmStatic
    fun stopRecording() {
        synchronized(this) {
            paConfig = null
            sessionId = null
        }
        HeapLogger.info("Recording stopped.")
        notify { onStopRecording() }
    }

    @JvmStatic
    fun trackPageview(properties: PageviewProperties, sourceInfo: SourceInfo): Pageview? {
        val session = currentSession() ?: return null
        record("pageview", sourceInfo, "page=${properties.componentOrClassName}")
        return Pageview(session, properties)
    }

    /**
     * An interaction event that [InteractionEvent.commit] records; null while not recording.
     */
    @JvmStatic
    fun uncommittedInteractionEvent(sourceInfo: SourceInfo): InteractionEvent? =
        if (currentSession() == null) null else InteractionEvent(sourceInfo)

    @JvmStatic
    fun trackComponentTransition(
        invisibleToVisible: List<NodeInfo>,
        visibleToInvisible: List<NodeInfo>,
        sourceInfo: SourceInfo,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>
    ) {
        if (currentSession() == null) return
        record(
            "component transition", sourceInfo,
            "shown=${describe(invisibleToVisible)} hidden=${describe(visibleToInvisible)} " +
                "contexts=${describe(activeContexts)} page=${pageview?.properties?.componentOrClassName}"
        )
    }

    @JvmStatic
    fun trackNotificationInteraction(properties: NotificationInteractionProperties, timestamp: Date, sourceInfo: SourceInfo) {
        if (currentSession() == null) return
        with(properties) {
            record(
                "notification interaction", sourceInfo,
                "source=$source title=$titleText body=$bodyText channel=$category action=$action " +
                    "destination=$componentOrClassName at=${timestamp.time}"
            )
        }
    }

    /** Records an interaction on [targetInfo]'s first node, its ancestors following, nearest first. */
    @JvmStatic
    fun trackInteraction(
        event: InteractionType,
        targetInfo: List<NodeInfo>,
        extraOptions: Any?,
        heapSdkSourceInfo: SourceInfo,
        popupContext: Any?,
        activeContexts: List<NodeInfo>
    ) {
        if (currentSession() == null) return
        record(
            "interaction $event", heapSdkSourceInfo,
            "nodes=${describe(targetInfo)} contexts=${describe(activeContexts)}"
        )
    }

    internal fun commit(event: InteractionEvent) {
        record(
            "interaction ${event.interactionType}", event.sourceInfo,
            "nodes=${describe(event.nodes)} contexts=${describe(event.activeContexts)} " +
                "properties=${event.sourceProperties}"
        )
    }

    /** The current session's id; null while not recording. */
    private fun currentSession(): String? = synchronized(this) { sessionId }

    private fun record(kind: String, sourceInfo: SourceInfo, fields: String) {
        HeapLogger.info("Recorded $kind from ${sourceInfo.name}: $fields")
    }

    private fun describe(nodes: List<NodeInfo>): String = nodes.joinToString(prefix = "[", postfix = "]") {
        listOfNotNull(
            it.text?.let { text -> "text=\"$text\"" },
            it.id?.let { id -> "id=$id" },
            it.accessibilityLabel?.let { label -> "label=\"$label\"" }
        ).joinToString(prefix = "${it.nodeName}(", postfix = ")")
    }

    private fun notify(targets: Collection<Source>? = null, call: suspend Source.() -> Unit) {
        val list = targets ?: synchronized(this) { sources.values.map { it.source } }
        list.forEach {
            try {
                runBlocking { it.call() }
            } catch (e: Exception) {
                Bailer.bail(e)
            }
        }
    }

    private fun followActivities(app: Application) {
        if (followedApplication === app) return
        followedApplication = app
        foregrounded = false
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0

            override fun onActivityStarted(activity: Activity) {
                started++
                if (!foregrounded) {
                    foregrounded = true
                    val now = Date()
                    notify { onApplicationForegrounded(now) }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                val info = ActivityInfo(activity.hashCode(), activity.javaClass.name)
                resumedActivity = info
                val now = Date()
                notify { onActivityForegrounded(info, now) }
            }

            override fun onActivityPaused(activity: Activity) {
                resumedActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
                started--
                if (started == 0 && !activity.isChangingConfigurations) {
                    foregrounded = false
                    val now = Date()
                    notify { onApplicationBackgrounded(now) }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
