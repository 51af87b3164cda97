/*
 * A defaults group on the composition stack. It carries no call details of its own; it is sized
 * like any other group, from its children or, once skipped, from its original size.
 */
package io.heap.autocapture.compose.tree.processing.stack

internal class DefaultsGroupStackElement(origSize: Int) : SkippableGroupStackElement(origSize)
