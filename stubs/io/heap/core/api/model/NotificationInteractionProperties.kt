/*
 * Stand-in for the core SDK's notification interaction (io.heap.core.api.model), which is the
 * maker's and can't be had here: what was tapped, where it led, and where the notification came
 * from. The channel is kept as the category and the destination as the component or class name.
 */
package io.heap.core.api.model

class NotificationInteractionProperties(
    val source: NotificationInteractionSource,
    title: String?,
    text: String?,
    channel: String?,
    actionText: String?,
    destination: String?
) {
    val titleText = title
    val bodyText = text
    val category = channel
    val action = actionText
    val componentOrClassName = destination
}
