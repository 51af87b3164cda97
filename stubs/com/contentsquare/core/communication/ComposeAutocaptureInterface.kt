/*
 * Stand-in for the core SDK's contract with the Compose module (com.contentsquare.core), which is
 * the maker's and can't be had here.
 */
package com.contentsquare.core.communication

interface ComposeAutocaptureInterface {
    /** The semantics key under which a captured composable carries its element path. */
    fun getAutocaptureSemanticsPropertyKey(): Any
}
