/*
 * Functional interface that defers opening an input stream until open() is called, so a lambda can
 * implement it.
 */
package com.cyretix.pos.platform

import java.io.InputStream

fun interface InputStreamOpener {
    fun open(): InputStream
}
