/*
 * Calc.compute's breakdown; rounding is total minus unrounded grand, possibly negative.
 */
package com.cyretix.pos.domain

data class CalcResult(
    val subtotal: Long,
    val discAmt: Long,
    val serviceAmt: Long,
    val taxAmt: Long,
    val deliveryFee: Long,
    val rounding: Long,
    val total: Long
)
