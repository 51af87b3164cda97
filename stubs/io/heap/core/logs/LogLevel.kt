/*
 * Stand-in for the core SDK's log levels (io.heap.core.logs), which are the maker's and can't be
 * had here. Each level includes the ones before it.
 */
package io.heap.core.logs

enum class LogLevel { NONE, ERROR, WARN, INFO, DEBUG, TRACE }
