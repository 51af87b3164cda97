/*
 * Defines the semantics key under which a lazily built list of element nodes is attached to a
 * composable.
 */
package io.heap.autocapture.compose.util

import androidx.compose.ui.semantics.SemanticsPropertyKey

import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos

internal object AutocaptureSemanticsPropertyKey {
    val PaViewHierarchy: SemanticsPropertyKey<() -> List<UnifiedAnalyticsCommonProtos.ElementNode>?> =
        SemanticsPropertyKey("PaViewHierarchy")
}
