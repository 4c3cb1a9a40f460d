/*
 * Draws the grid cell at an index as a TableTile, passing the shared time and a click action that
 * either seats the table or opens its order.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyretix.pos.data.TableState

internal class TablesSectionItemTile(
    private val items: List<TableState>,
    private val now: Long,
    private val openOrder: (Long) -> Unit,
    private val seating: MutableState<TableState?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        // The action is rebuilt only when the table or openOrder changes; seating is not a key.
        val onClick = remember(s, openOrder) {
            TablesSectionSeatAction(s, openOrder, seating)
        }
        TableTile(s, now, onClick)
    }
}
