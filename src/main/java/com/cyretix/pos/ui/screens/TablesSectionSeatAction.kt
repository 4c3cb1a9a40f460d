package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.TableState

/** Buka order meja bila ada; bila tidak, pilih meja untuk didudukkan. */
internal class TablesSectionSeatAction(
    private val s: TableState,
    private val openOrder: (Long) -> Unit,
    private val seating: MutableState<TableState?>
) : () -> Unit {
    /**
     * An existing order always takes priority; only a table without one is marked for seating.
     */
    override fun invoke() {
        val oid = s.orderId
        if (oid != null) openOrder(oid)
        else seating.value = s
    }
}
