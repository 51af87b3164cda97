/*
 * Supplies, when invoked, the log text for a received push message that marks the notification
 * source.
 */
package io.heap.autocapture.notification.capture

private object OnPushMessageReceivedLog : () -> String {
    override fun invoke(): String = "Push message received in FirebaseMessagingService.dispatchMethod(). Setting notification source to PUSH."
}
