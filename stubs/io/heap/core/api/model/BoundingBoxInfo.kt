/*
 * Stand-in for the core SDK's on-screen bounds of a node (io.heap.core.api.model), which are the
 * maker's and can't be had here.
 */
package io.heap.core.api.model

data class BoundingBoxInfo(val x: Int, val y: Int, val width: Int, val height: Int)
