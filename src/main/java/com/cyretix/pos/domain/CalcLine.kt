package com.cyretix.pos.domain

/** Baris input perhitungan. */
data class CalcLine(val total: Long, val discountable: Boolean)
