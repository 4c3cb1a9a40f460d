/*
 * Creates a dine-in order for the table with the chosen guest count on IO, then clears the seating
 * choice, calls App.bump and opens the order.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.TableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Buat order di meja pada IO, batalkan pilihan meja, lalu buka order. */
internal suspend fun tablesSectionOpenOrder(
    openOrder: (Long) -> Unit,
    s : TableState,
    guests: MutableIntState,
    seating: MutableState<TableState?>
) {
    val id = withContext(Dispatchers.IO) {
        App.repo.createOrder(OrderType.DINE_IN, s.table, guests.intValue, App.staff)
    }
    // This runs only if createOrder returns, so a thrown error leaves the table selected.
    seating.value = null
    App.bump()
    openOrder(id)
}
