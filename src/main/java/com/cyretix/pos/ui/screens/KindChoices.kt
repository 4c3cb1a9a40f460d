package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.KindChoices(kind: MutableState<String>) {
    // The first value of each pair is what gets stored. PrinterKind.RECEIPT must match the check in
    // savePrinter.
    listOf(PrinterKind.RECEIPT to "Struk / kasir", PrinterKind.KITCHEN to "Dapur", PrinterKind.BAR to "Bar / minuman").forEach { (k, l) ->
        Choice(l, kind.value == k) { kind.value = k }
    }
}
