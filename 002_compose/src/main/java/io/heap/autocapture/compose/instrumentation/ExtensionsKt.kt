/*
 * Public Modifier helpers that forward every argument, in the same order, to the matching internal
 * method on HeapInstrumentation. Instrumented call sites can use them for semantics, clickable,
 * toggleable and test tag modifiers with the parameter lists and defaults declared here. None of
 * them does any work of its own; the result is whatever HeapInstrumentation returns.
 */
@file:JvmName("ExtensionsKt")

package io.heap.autocapture.compose.instrumentation

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * mergeDescendants defaults to false, and the properties block is handed over without being run
 * here.
 */
public fun Modifier.instrumentSemanticsModifierSemantics(
  mergeDescendants: Boolean = false,
  properties: SemanticsPropertyReceiver.() -> Unit
): Modifier = with(HeapInstrumentation) {
  this@instrumentSemanticsModifierSemantics.instrumentSemanticsModifierSemanticsInternal(
    mergeDescendants, properties)
}

public fun Modifier.instrumentModifierClickable(
  enabled: Boolean = true,
  onClickLabel: String? = null,
  role: Role? = null,
  onClick: () -> Unit
): Modifier = with(HeapInstrumentation) {
  this@instrumentModifierClickable.instrumentModifierClickableInternal(enabled, onClickLabel,
    role, onClick)
}

/**
 * Overload that also passes a nullable interaction source and indication through unchanged.
 */
public fun Modifier.instrumentModifierClickable(
  interactionSource: MutableInteractionSource?,
  indication: Indication?,
  enabled: Boolean = true,
  onClickLabel: String? = null,
  role: Role? = null,
  onClick: () -> Unit
): Modifier = with(HeapInstrumentation) {
  this@instrumentModifierClickable.instrumentModifierClickableInternal(interactionSource,
    indication, enabled, onClickLabel, role, onClick)
}

public fun Modifier.instrumentModifierToggleable(
  value: Boolean,
  enabled: Boolean = true,
  role: Role? = null,
  onValueChange: (Boolean) -> Unit
): Modifier = with(HeapInstrumentation) {
  this@instrumentModifierToggleable.instrumentModifierToggleableInternal(value, enabled, role,
    onValueChange)
}

/**
 * Same as the other toggleable overload, but it also passes a nullable interaction source and
 * indication.
 */
public fun Modifier.instrumentModifierToggleable(
  value: Boolean,
  interactionSource: MutableInteractionSource?,
  indication: Indication?,
  enabled: Boolean = true,
  role: Role? = null,
  onValueChange: (Boolean) -> Unit
): Modifier = with(HeapInstrumentation) {
  this@instrumentModifierToggleable.instrumentModifierToggleableInternal(value,
    interactionSource, indication, enabled, role, onValueChange)
}

/**
 * Not an extension: the caller supplies the modifier, and it is passed twice, as both the receiver
 * and the first argument of the internal call.
 */
public fun instrumentModifierTestTag(mod: Modifier, tag: String): Modifier =
    with(HeapInstrumentation) { mod.instrumentModifierTestTagInternal(mod, tag) }
