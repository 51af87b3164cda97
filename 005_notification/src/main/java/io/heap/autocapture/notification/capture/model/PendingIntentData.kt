package io.heap.autocapture.notification.capture.model

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Stores data about a new PendingIntent
 */
internal data class PendingIntentData(val type: PendingIntentType,
                                      val context: Context,
                                      val intents: List<Intent>,
                                      val requestCode: Int,
                                      val immutable: Boolean,
                                      val options: Bundle? = null)
