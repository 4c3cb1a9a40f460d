/*
 * Two Choice options read and write one shared MutableIntState, so selecting one deselects the
 * other when it recomposes.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.cyretix.pos.ui.Choice

/**
 * Discount kind Choice row inside the line dialog: 0 = percent, 1 = nominal.
 */
internal class LineDiscountKindRow(private val discKind: MutableIntState) {

    @Composable
    operator fun invoke(choiceRow: RowScope) {
        // Tapping the option that is already selected writes the same value again, so the kind can
        // never be left unselected.
        Choice("Persen", discKind.intValue == 0) { discKind.intValue = 0 }
        Choice("Nominal", discKind.intValue == 1) { discKind.intValue = 1 }
    }
}
