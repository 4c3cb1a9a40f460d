/*
 * Shows ten choices labelled 1 to 10 in the row, marks the one equal to guests and stores the
 * tapped number in it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.cyretix.pos.ui.Choice

/** Baris pilihan jumlah tamu dari 1 sampai 10. */
@Composable
internal fun RowScope.TablesSectionGuestChoices(guests: MutableIntState) {
    (1..10).forEach { n ->
        Choice("$n", guests.intValue == n) {
            guests.intValue = n
        }
    }
}
