/*
 * Callback that seats a reservation: on the IO dispatcher it sets the reservation's status to 1,
 * finds its table and, if that table has no open order, creates a dine-in order for the party with
 * a note naming the reservation and any down payment. It then bumps app state and opens the new
 * order or shows a toast.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Money
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OpenReservationOrder(
    private val scope: CoroutineScope,
    private val openOrder: (Long) -> Unit,
    private val r: Reservation
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val oid = withContext(Dispatchers.IO) {
                App.repo.setReservationStatus(r.id, 1)
                val t = r.tableId?.let { tid -> App.repo.tables().find { it.id == tid } }
                // No table, a table id missing from the list, or an existing open order all leave
                // oid null, so only the status changes.
                if (t != null && App.repo.openOrderForTable(t.id) == null) {
                    App.repo.createOrder(OrderType.DINE_IN, t, r.guests, App.staff).also { id ->
                        App.repo.updateOrderInfo(id, note = "Reservasi ${r.name}" + if (r.dp > 0) " · DP ${Money.rp(r.dp)}" else "")
                    }
                } else null
            }
            App.bump()
            if (oid != null) openOrder(oid) else App.toast(scope, "Status diperbarui")
        }
    }
}
