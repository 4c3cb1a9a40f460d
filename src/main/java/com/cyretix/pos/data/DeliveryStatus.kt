/*
 * Defines delivery status codes 0 to 3, and each code indexes its display label in labels.
 */
package com.cyretix.pos.data

/** Status pengantaran order. */
object DeliveryStatus {
    const val NEW = 0
    const val COOKING = 1
    const val ON_THE_WAY = 2
    const val DELIVERED = 3
    val labels = listOf("Baru", "Dimasak", "Diantar", "Sampai")
}
