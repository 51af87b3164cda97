/*
 * Stand-in for the core SDK's interaction kinds (io.heap.core.api.model), which are the maker's
 * and can't be had here.
 */
package io.heap.core.api.model

enum class InteractionType { TOUCH, CHANGE, USER_CLICK }
