/*
 * Adds one choice per table to the row, labelled with its name and seat count; tapping one puts
 * that table into editTable.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.ui.Choice

@Composable
internal fun RowScope.TablePageChoiceRow(
    tables: List<DiningTable>,
    editTable: MutableState<DiningTable?>
) {
    tables.forEach { t ->
        val onClick = remember(t) { { editTable.value = t } }
        Choice("${t.name} · ${t.seats}", false, onClick)
    }
}
