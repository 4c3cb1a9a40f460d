/*
 * Shows two discount kind choices bound to one integer state, 0 for percent and 1 for nominal, so
 * any other value selects neither.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.cyretix.pos.ui.Choice

/** Pilihan jenis diskon: persen / nominal. */
@Composable
fun RowScope.DiscountKindChoices(kind: MutableIntState) {
    Choice("Persen", kind.intValue == 0, { kind.intValue = 0 })
    Choice("Nominal", kind.intValue == 1, { kind.intValue = 1 })
}
