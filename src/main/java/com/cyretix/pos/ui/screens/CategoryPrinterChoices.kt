/*
 * Renders kitchen-printer choices that share one nullable printer id state: a default entry plus
 * one per printer.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.data.Printer
import com.cyretix.pos.ui.Choice

/** Pilihan printer dapur untuk kategori: "Default dapur" + tiap printer. */
@Composable
fun RowScope.CategoryPrinterChoices(
    printer: MutableState<Long?>,
    printers: State<List<Printer>?>,
) {
    // A null id stands for the kitchen default.
    Choice("Default dapur", printer.value == null, { printer.value = null })
    // While the list is null, only the default shows.
    for (p in printers.value ?: emptyList()) {
        Choice(p.name, printer.value == p.id) { printer.value = p.id }
    }
}
