/*
 * Supplies, when invoked, the log text for a geofence event that marks the notification source.
 */
package io.heap.autocapture.notification.capture

private object GeofencingEventFromIntentLog : () -> String {
    override fun invoke(): String = "Push message received in GeofencingEvent.fromIntent(). Setting notification source to GEOFENCE."
}
