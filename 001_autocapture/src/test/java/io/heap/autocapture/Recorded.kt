package io.heap.autocapture

import io.heap.autocapture.processing.contract.Deobfuscator
import io.heap.autocapture.processing.deobfuscation.DeobfuscationManager
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * What the core stand-in recorded: it logs each event at INFO under the tag "Heap".
 */
object Recorded {
  /** Waits for the jobs queued on the deobfuscation runner, which commits the events, to finish. */
  fun events(): List<String> {
    val done = CountDownLatch(1)
    DeobfuscationManager.deobfuscate(Unit, object : Deobfuscator<Unit> {
      override fun deobfuscate(obfuscated: Unit, classMap: Map<String, String>) = obfuscated
    }) { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS))
    return ShadowLog.getLogsForTag("Heap").map { it.msg }.filter { it.startsWith("Recorded ") }
  }

  fun interactions() = events().filter { it.startsWith("Recorded interaction") }
}
