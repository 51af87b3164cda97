/*
 * Posts the order-shipped notification and defines the activity that a tap on it opens. Both the
 * PendingIntent and the notification are made through the instrumented hooks, and the activity
 * calls the capture hook when it is created.
 */
package com.example.shop

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.NotificationCompat
import io.heap.autocapture.notification.capture.HeapInstrumentation

/** Tells the user that the order has shipped; a tap on the notification opens the order. */
fun notifyOrderShipped(context: Context) {
  val manager = context.getSystemService(NotificationManager::class.java)
  // Creates the "orders" channel before posting; the builder uses the same id.
  manager.createNotificationChannel(NotificationChannel("orders", "Orders", NotificationManager.IMPORTANCE_DEFAULT))
  // The content intent is made through the hook so it can carry the notification's data.
  val open = HeapInstrumentation.instrument_android_app_PendingIntent_getActivity(
    context, 0, Intent(context, OrderActivity::class.java), PendingIntent.FLAG_IMMUTABLE
  )
  val notification = HeapInstrumentation.instrument_androidx_core_app_NotificationCompat_Builder_build(
    NotificationCompat.Builder(context, "orders").setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("Your order has shipped").setContentText("It arrives on Monday")
      .setContentIntent(open).setAutoCancel(true)
  )
  // Posting again with id 1 replaces the earlier notification.
  manager.notify(1, notification)
}

/** The order, which a tap on the notification opens. */
class OrderActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The hook runs after super.onCreate and before the content is set.
    HeapInstrumentation.capture_android_app_Activity_onCreate(this)
    setContentView(TextView(this).apply { text = "Order 1042: shipped" })
  }
}
