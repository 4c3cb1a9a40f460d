package com.cyretix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.ui.Choice

@Composable
fun androidx.compose.foundation.layout.RowScope.KindChoices(kind: MutableState<String>) {
    // The first value of each pair is what gets stored. "STRUK" must match the check in
    // savePrinter.
    listOf("STRUK" to "Struk / kasir", "DAPUR" to "Dapur", "BAR" to "Bar / minuman").forEach { (k, l) ->
        Choice(l, kind.value == k) { kind.value = k }
    }
}
