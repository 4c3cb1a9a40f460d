/*
 * Shows printer choices that write the chosen printer id into shared state, after a first option
 * labelled Ikut kategori that stores null.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.data.Printer
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.PrinterChoices(printer: MutableState<Long?>, printers: State<List<Printer>?>) {
    // Null means no specific printer, so this option shows as selected whenever none is chosen.
    Choice("Ikut kategori", printer.value == null) { printer.value = null }
    (printers.value ?: emptyList()).forEach { p ->
        Choice(p.name, printer.value == p.id) { printer.value = p.id }
    }
}
