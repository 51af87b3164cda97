/*
 * Stand-in for the core SDK's pageview (io.heap.core.api.plugin.model), which is the maker's and
 * can't be had here.
 */
package io.heap.core.api.plugin.model

data class Pageview(val sessionId: String, val properties: PageviewProperties)
