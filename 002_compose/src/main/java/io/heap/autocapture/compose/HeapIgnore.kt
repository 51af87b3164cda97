/*
 * Lets composables mark a subtree as ignored by providing a Boolean CompositionLocal that code
 * inside the subtree can read.
 */
package io.heap.autocapture.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The default is false, so content outside any HeapIgnore reads as not ignored; in nested
 * HeapIgnore calls the innermost value wins.
 */
val LocalHeapIgnore: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Composable function that ignores the content within it by setting a CompositionLocal value.
 * If the `ignore` parameter is set to true, the content within the function will be ignored.
 * If the `ignore` parameter is set to false, the content within the function will be included.
 *
 * @param ignore Boolean value indicating whether to ignore or include the content.
 * @param content A composable lambda function representing the content to be ignored or included.
 */
@Composable
inline fun HeapIgnore(
    ignore: Boolean,
    crossinline content: @Composable () -> Unit,
) {
    // The provided value applies only while content composes.
    CompositionLocalProvider(LocalHeapIgnore provides ignore) { content() }
}
