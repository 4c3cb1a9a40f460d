/*
 * Renders two choices that set the shared discount kind, 0 for percent and 1 for nominal, and
 * highlights each one when the kind state holds its number.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.ui.Choice

/** Dua pilihan tipe diskon: persen (0) atau nominal (1). */
internal class OrderDiscountDialogKindChoices(
    private val kindState: MutableIntState,
    private val nameState: MutableState<String>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Choice("Persen", kindState.intValue == 0) {
            kindState.intValue = 0
            // Clearing the name unselects any saved discount in the name choices, which highlight
            // by name match.
            nameState.value = ""
        }
        Choice("Nominal", kindState.intValue == 1) {
            kindState.intValue = 1
            nameState.value = ""
        }
    }
}
