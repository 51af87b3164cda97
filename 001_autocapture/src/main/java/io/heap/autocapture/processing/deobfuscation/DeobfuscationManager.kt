package io.heap.autocapture.processing.deobfuscation

import io.heap.autocapture.processing.contract.Deobfuscator
import io.heap.core.common.util.JobRunnerService
import io.heap.core.logs.HeapLogger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Singleton which facilitates deobfuscation of obfuscated class names.
 */
internal object DeobfuscationManager {
  private const val CLASS_MAP_RESOURCE = "/com/heapanalytics/android/internal/heap_class_mappings.txt"
  private val classMap = mutableMapOf<String, String>()
  private val deobfuscatorExecutor = JobRunnerService()

  init {
    deobfuscatorExecutor.execute {
      loadMappingFile()
    }
  }

  private fun loadMappingFile() {
    getMappingFileReader()?.use {
      try {
        it.lineSequence().forEach { line ->
          if (line.isNotBlank()) {
            val classNames =
              line.substring(0, line.length - 1).split("->")
            if (classNames.size == 2 && classNames[0].isNotBlank() && classNames[1].isNotBlank()) {
              classMap[classNames[1].trim()] = classNames[0].trim()
            }
          }
        }
      } catch (e: IOException) {
        HeapLogger.debug("Error generating class map.", throwable = e)
      }
    } ?: HeapLogger.debug("Class mapping file not found. Obfuscated classes will not be deobfuscated.")
  }

  /**
   * Deobfuscates names of [Class]es contained in [T].
   *
   * @param obfuscatedObject [T] to deobfuscate
   * @param deobfuscator [Deobfuscator]
   * @param callback function which takes the deobfuscated [T] to invoke the callback
   */
  fun <T> deobfuscate(
    obfuscatedObject: T,
    deobfuscator: Deobfuscator<T>,
    callback: (T) -> Unit, ) {
    deobfuscatorExecutor.execute {
      // An empty map, from a missing or unparsable file, passes the object through unchanged.
      if (classMap.isEmpty()) {
        callback(obfuscatedObject)
        return@execute
      }
      callback(deobfuscator.deobfuscate(obfuscatedObject, classMap))
    }
  }

  /**
   * Deobfuscates names of [Class]es contained in a list of [T].
   *
   * @param obfuscatedList [List] of [T]s to deobfuscate
   * @param deobfuscator [Deobfuscator]
   * @param callback function which takes the list of deobfuscated [T]s to invoke the callback
   */
  fun <T> deobfuscate(
    obfuscatedList: List<T>,
    deobfuscator: Deobfuscator<T>,
    callback: (List<T>) -> Unit, ) {
    deobfuscatorExecutor.execute {
      if (classMap.isEmpty()) {
        callback(obfuscatedList)
        return@execute
      }
      callback(obfuscatedList.map { deobfuscator.deobfuscate(it, classMap) })
    }
  }

  private fun getMappingFileReader(): BufferedReader? {
    return javaClass.getResourceAsStream(CLASS_MAP_RESOURCE)?.let { BufferedReader(InputStreamReader(it)) }
  }
}
