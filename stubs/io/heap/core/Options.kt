/*
 * Stand-in for the core SDK's recording options (io.heap.core), which are the maker's and can't be
 * had here. The stand-in uploads nothing, so baseUri and uploadInterval are only carried.
 */
package io.heap.core

import java.net.URI

class Options(
    val baseUri: URI = URI.create("https://localhost/"),
    val uploadInterval: Double = 15.0,
    val captureAdvertiserId: Boolean = false,
    val disableTextCapture: Boolean = false
)
