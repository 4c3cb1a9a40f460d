package com.cyretix.pos.platform

import java.io.InputStream

/**
 * Handed to callbacks so the stream opens only when open() runs.
 */
interface InputStreamOpener {
    fun open(): InputStream
}
