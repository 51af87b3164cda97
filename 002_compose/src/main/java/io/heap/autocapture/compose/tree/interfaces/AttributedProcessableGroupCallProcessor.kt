/*
 * Adds overloads of the group-call callbacks that also take a class name and a method name, both
 * nullable. Each default implementation drops the names and forwards to the plain overload, so an
 * implementer overrides only the callbacks where the names matter.
 */
package io.heap.autocapture.compose.tree.interfaces

import androidx.compose.runtime.RecomposeScope

internal interface AttributedProcessableGroupCallProcessor : ProcessableGroupCallProcessor {

    fun afterStartDefaultsGroup(
        className: String?,
        methodName: String?,
    ) {
        // Unlike the named afterStartRestartGroup overload, where both names are non-null, these
        // names may be null and are never read by the defaults.
        afterStartDefaultsGroup()
    }

    fun beforeSkipToGroupEnd(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        beforeSkipToGroupEnd(recomposeScope)
    }

    fun afterSkipToGroupEnd(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        afterSkipToGroupEnd(recomposeScope)
    }

    fun beforeEndDefaultsGroup(
        className: String?,
        methodName: String?,
    ) {
        beforeEndDefaultsGroup()
    }

    fun beforeEndRestartGroup(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
    ) {
        beforeEndRestartGroup(recomposeScope)
    }
}
