/*
 * Renders one Choice per fixed stock-change kind, all tied to one shared kind state. Clicking a
 * choice writes its code into that state, so at most one choice shows as selected.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyretix.pos.ui.Choice

internal class KindChoiceContent(
    private val kind: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The first value is the code written to kind.value; the second is the label shown.
        val pairs = listOf(
            "RUSAK" to "Rusak / basi",
            "HILANG" to "Hilang",
            "PAKAI" to "Pemakaian lain",
            "TAMBAH" to "Tambah (bonus)",
        )
        for (pair in pairs) {
            val selected = kind.value == pair.first
            // Keyed on the code, so each entry keeps its own remembered click lambda across
            // recompositions.
            val onClick = remember(pair.first) {
                {
                    kind.value = pair.first
                }
            }
            Choice(l = pair.second, sel = selected, onClick = onClick)
        }
    }
}
