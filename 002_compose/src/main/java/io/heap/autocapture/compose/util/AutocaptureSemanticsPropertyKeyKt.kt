/*
 * Adds a semantics modifier that stores the given supplier under the PaViewHierarchy key without
 * merging descendants. The lambda is stored as the value and is not called here.
 */
@file:JvmName("AutocaptureSemanticsPropertyKeyKt")

package io.heap.autocapture.compose.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos

fun Modifier.paViewHierarchy(lambda: () -> List<UnifiedAnalyticsCommonProtos.ElementNode>?): Modifier =
    semantics(mergeDescendants = false) {
        this[AutocaptureSemanticsPropertyKey.PaViewHierarchy] = lambda
    }
