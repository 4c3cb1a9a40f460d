/*
 * String constants for an order's state: open, paid or voided.
 */
package com.cyretix.pos.data

object OrderStatus {
    const val OPEN = "OPEN"
    const val PAID = "PAID"
    const val VOID = "VOID"
}
