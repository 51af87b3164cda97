package io.heap.autocapture.processing.contract

/**
 * Contract for deobfuscators.
 *
 * @param <T> datatype for the deobfuscated value
 */
interface Deobfuscator<T> {
  /**
   * Returns a deobfuscated object given an obfuscated object and a map of obfuscated > unobfuscated
   * class names.
   */
  fun deobfuscate(obfuscated: T, classMap: Map<String, String>): T
}
