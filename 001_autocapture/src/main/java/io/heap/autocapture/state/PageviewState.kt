package io.heap.autocapture.state

import io.heap.autocapture.ViewAutocaptureSource
import io.heap.core.api.plugin.model.Pageview

/**
 * The view source's current pageview, the class name of the activity it belongs to, and that
 * activity's hash code, which tells a newly foregrounded activity from a resumed one.
 */
internal object PageviewState {
    @Volatile
    var pageview: Pageview? = null
        private set

    @Volatile
    var activityHashCode: Int = 0
        private set

    @Volatile
    var currentActivityClassName: String? = null

    /**
     * An interaction that arrives while the app is not in the foreground is not captured.
     */
    val isBackgroundEvent: Boolean
        get() = !ViewAutocaptureSource.isAppForegrounded

    fun updatePageview(pageview: Pageview?) {
        this.pageview = pageview
    }

    fun updateActivityHashCode(activityHashCode: Int) {
        this.activityHashCode = activityHashCode
    }
}
