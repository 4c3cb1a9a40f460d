/*
 * Renders one Choice per fixed unit name, with the label and the stored value being the same
 * string. Clicking writes that name into unit. A value not in the list leaves every choice
 * unselected.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyretix.pos.ui.Choice

internal class UnitChoiceContent(
    private val unit: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val units = listOf("gr", "kg", "ml", "liter", "pcs", "ikat", "pack")
        for (u in units) {
            val selected = unit.value == u
            // Keyed on u, so each unit keeps its own lambda.
            val onClick = remember(u) { { unit.value = u } }
            Choice(l = u, sel = selected, onClick = onClick)
        }
    }
}
