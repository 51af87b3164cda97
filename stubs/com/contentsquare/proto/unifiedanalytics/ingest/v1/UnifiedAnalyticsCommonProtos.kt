/*
 * Stand-in for the core SDK's ingest messages (com.contentsquare.proto), which are the maker's and
 * can't be had here: the one message the modules use, as a plain value.
 */
package com.contentsquare.proto.unifiedanalytics.ingest.v1

object UnifiedAnalyticsCommonProtos {
    /** One element of an element path. */
    data class ElementNode(val name: String, val text: String?, val id: String?, val accessibilityLabel: String?)
}
