/*
 * Builds the grid cell for the ticket at a given index. It colours the cell by how long the ticket
 * has waited and picks one of two panel layouts through perItem.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Panel
import kotlinx.coroutines.CoroutineScope

class KitchenTicketItem(
    private val items: List<Repo.KitchenTicket>,
    private val now: Long,
    private val scope: CoroutineScope,
    private val perItem: Boolean = false,
)
{

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val t = items[index]
        // Age is measured from the oldest item's createdAt. t.items must not be empty, because
        // minOf throws on an empty collection.
        val ageMs = now - (t.items.minOf { it.createdAt })
        // Integer division rounds down, so 599999 ms gives 9 minutes and stays green, while 600000
        // ms gives 10 and turns amber.
        val mins = ageMs / 60000
        val urgency = when
        {
            mins < 10   -> C.green
            mins < 20   -> C.amber
            else        -> C.red
        }
        Panel(padding = 0.dp) {
            if (perItem) KitchenTicketContent(urgency, mins, t, scope).invoke(this)
            else KitchenTicketPanel(urgency, mins, t, scope)
        }
    }

}
