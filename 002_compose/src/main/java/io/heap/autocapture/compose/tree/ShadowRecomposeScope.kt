/*
 * Wraps a recompose scope's hash code as a value. Two wrappers are equal exactly when they are of
 * the same class and hold the same hash.
 */
package io.heap.autocapture.compose.tree

import java.util.Objects

data class ShadowRecomposeScope(val scopeHashCode: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShadowRecomposeScope) return false
        if (javaClass != other.javaClass) return false
        return scopeHashCode == other.scopeHashCode
    }

    // 42 is a fixed value mixed into the hash
    override fun hashCode(): Int = Objects.hash(42, scopeHashCode)
}
