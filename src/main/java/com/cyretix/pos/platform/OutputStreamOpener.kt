/*
 * Functional interface that defers opening an output stream until open() is called, so a lambda
 * can implement it.
 */
package com.cyretix.pos.platform

import java.io.OutputStream

fun interface OutputStreamOpener {
    fun open(): OutputStream
}
