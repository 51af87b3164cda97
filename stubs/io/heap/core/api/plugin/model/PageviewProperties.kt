/*
 * Stand-in for the core SDK's pageview properties (io.heap.core.api.plugin.model), which are the
 * maker's and can't be had here.
 */
package io.heap.core.api.plugin.model

data class PageviewProperties(val componentOrClassName: String?) {
    class Builder {
        private var componentOrClassName: String? = null

        fun setComponentOrClassName(name: String) = apply { componentOrClassName = name }
        fun build() = PageviewProperties(componentOrClassName)
    }
}
