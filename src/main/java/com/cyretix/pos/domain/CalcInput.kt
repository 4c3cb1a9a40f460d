/*
 * Holds lines plus discount, service, tax, delivery and rounding settings that Calc.compute turns
 * into totals.
 */
package com.cyretix.pos.domain

data class CalcInput(
    val lines: List<CalcLine>,
    val discKind: Int = 0,           // 0=% 1=Rp
    val discValue: Long = 0,
    val serviceRate: Double = 0.0,
    val taxRate: Double = 0.0,
    val taxIncluded: Boolean = false,
    val deliveryFee: Long = 0,
    val roundingUnit: Long = 0,
    val roundingMode: Int = 0
)
