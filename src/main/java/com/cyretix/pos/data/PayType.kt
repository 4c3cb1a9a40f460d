/*
 * Integer codes for payment kinds: cash, non-cash, deposit, points.
 */
package com.cyretix.pos.data

object PayType { const val CASH = 0; const val NONCASH = 1; const val DEPOSIT = 2; const val POINTS = 3 }
