package io.heap.autocapture.control

/**
 * Kinds of Views for which autocapture event dispatch might be temporarily suppressed.
 */
internal enum class SuppressKind {
  /** All Views, regardless of whether an explicit SuppressKind is supplied to the eventing call. */
  ALL,

  /** Views for which the text might change. */
  TEXT_CHANGE,
}
