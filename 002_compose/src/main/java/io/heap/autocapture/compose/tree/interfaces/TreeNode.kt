/*
 * Tree node with an optional parent link and a mutable size.
 */
package io.heap.autocapture.compose.tree.interfaces

interface TreeNode {

    val parent: TreeNode?

    var size: Int
}
