/*
 * Names the kind strings for Printer's kind field: receipt, kitchen and bar.
 */
package com.cyretix.pos.data

object PrinterKind {
    const val RECEIPT = "STRUK"
    const val KITCHEN = "DAPUR"
    const val BAR = "BAR"
}
