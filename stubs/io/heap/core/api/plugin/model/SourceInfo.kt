/*
 * Stand-in for the core SDK's description of a source (io.heap.core.api.plugin.model), which is
 * the maker's and can't be had here.
 */
package io.heap.core.api.plugin.model

data class SourceInfo(val name: String, val version: String, val platform: String, val customVars: Map<String, Any?>)
