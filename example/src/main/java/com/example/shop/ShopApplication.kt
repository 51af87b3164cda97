package com.example.shop

import android.app.Application
import io.heap.autocapture.compose.ComposeAutocaptureSDK
import io.heap.autocapture.notification.NotificationAutocaptureSource
import io.heap.core.Heap

/**
 * The example app. The view module starts itself through its provider and the build-time data;
 * the Compose and notification modules are registered here, as an app does.
 */
class ShopApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    ComposeAutocaptureSDK.register(enableSemanticsCapture = true)
    Heap.addSource(NotificationAutocaptureSource, false)
    NotificationAutocaptureSource.apply(captureTitleText = true, captureBodyText = true)
  }
}
