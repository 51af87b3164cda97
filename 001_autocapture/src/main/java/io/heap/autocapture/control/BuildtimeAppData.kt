/*
 * Loads a text-format protobuf from a classpath resource on first use of this object and turns its
 * fields into typed settings. A missing or unparsable resource gives the default AppData, so every
 * property still resolves; empty strings and unset fields fall back to null or to values from a
 * fresh Options.
 */
package io.heap.autocapture.control

import com.google.protobuf.TextFormat
import io.heap.autocapture.proto.BuildtimeDataProtos.AppData
import io.heap.autocapture.proto.BuildtimeDataProtos.LogLevel
import io.heap.core.Options
import io.heap.core.logs.HeapLogger
import java.io.IOException
import java.net.URI

/**
 * Autocapture-specific data injected by the Heap Android Gradle Plugin
 * during build time.
 */
internal object BuildtimeAppData {
  private const val APP_DATA_RESOURCE = "/com/heapanalytics/android/config/heap_app_data.pbtxt"

  private val appDataProto: AppData by lazy {
    val inputStream = javaClass.getResourceAsStream(APP_DATA_RESOURCE)
    inputStream?.use {
      try {
        // TextFormat.ParseException is an IOException, so malformed text is also caught here and
        // yields null.
        TextFormat.parse(it.reader().readText(), AppData::class.java)
      } catch (ex: IOException) {
        HeapLogger.debug("Failed to load app data injected during Gradle build.")
        null
      }
    } ?: run {
      if (inputStream == null) {
        HeapLogger.debug("Could not find app data file. Was the Heap Gradle plugin applied?")
      }
      HeapLogger.debug("Heap could not load app data. Using default app data settings.")
      AppData.getDefaultInstance()
    }
  }

  val autoInitEnabled = appDataProto.autoInitEnabled

  /**
   * An empty env id becomes null, so callers can test for a missing id with a null check.
   */
  val autoInitEnvId = appDataProto.autoInitEnvId.value.takeIf { it.isNotEmpty() }

  val baseUri = if (appDataProto.baseUri.value.isNotEmpty()) {
    URI.create(appDataProto.baseUri.value)
  } else {
    Options().baseUri
  }

  /**
   * Any value without a case here, such as an unrecognized enum number, falls back to INFO.
   */
  val logLevel = when (appDataProto.logLevel) {
    LogLevel.NONE -> io.heap.core.logs.LogLevel.NONE
    LogLevel.ERROR -> io.heap.core.logs.LogLevel.ERROR
    LogLevel.WARN -> io.heap.core.logs.LogLevel.WARN
    LogLevel.INFO -> io.heap.core.logs.LogLevel.INFO
    LogLevel.DEBUG -> io.heap.core.logs.LogLevel.DEBUG
    LogLevel.TRACE -> io.heap.core.logs.LogLevel.TRACE
    else -> io.heap.core.logs.LogLevel.INFO
  }

  /**
   * The has-check tells an unset interval apart from one explicitly set to zero.
   */
  val uploadInterval = if (appDataProto.hasUploadInterval()) {
    appDataProto.uploadInterval.value.toDouble()
  } else {
    Options().uploadInterval
  }

  val captureAdvertiserId = appDataProto.captureAdvertiserId

  val disableTextCapture = appDataProto.disableTextCapture

  val extPropEnabled =  appDataProto.extPropEnabled

  override fun toString() = buildString {
    // Each call to toString also logs the raw proto at info level.
    HeapLogger.info("raw proto = $appDataProto")
    append("BuildtimeAppData(")
      append("autoInitEnabled = $autoInitEnabled; ")
      append("autoInitEnvId = $autoInitEnvId; ")
      append("baseUri = $baseUri; ")
      append("logLevel = $logLevel; ")
      append("uploadInterval = $uploadInterval; ")
      append("captureAdvertiserId = $captureAdvertiserId; ")
      append("disableTextCapture = $disableTextCapture; ")
      append("extPropEnabled = $extPropEnabled")
    append(")")
  }
}
