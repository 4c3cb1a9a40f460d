/*
 * Payment method record: type code, drawer flag, active flag, sort.
 */
package com.cyretix.pos.data

data class PaymentMethod(
    val id: Long, val name: String, val type: Int, val openDrawer: Boolean, val active: Boolean, val sort: Int,
)
