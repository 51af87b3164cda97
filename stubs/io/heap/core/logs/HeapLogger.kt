/*
 * Stand-in for the core SDK's logger (io.heap.core.logs), which is the maker's and can't be had
 * here. It writes through android.util.Log, tag "Heap", at or above the level Heap.setLogLevel sets.
 */
package io.heap.core.logs

import android.util.Log

object HeapLogger {
    private const val TAG = "Heap"

    @Volatile
    internal var logLevel: LogLevel = LogLevel.INFO

    fun error(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.ERROR, Log.ERROR, message, source, throwable)

    fun info(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.INFO, Log.INFO, message, source, throwable)

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.DEBUG, Log.DEBUG, message, source, throwable)

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.TRACE, Log.VERBOSE, message, source, throwable)

    /** The message is built only when trace logging is on. */
    fun trace(source: String? = null, message: () -> String) {
        if (LogLevel.TRACE <= logLevel) trace(message(), source)
    }

    private fun log(level: LogLevel, priority: Int, message: String, source: String?, throwable: Throwable?) {
        if (level > logLevel) return
        val text = if (source == null) message else "[$source] $message"
        Log.println(priority, TAG, if (throwable == null) text else text + "\n" + Log.getStackTraceString(throwable))
    }
}
