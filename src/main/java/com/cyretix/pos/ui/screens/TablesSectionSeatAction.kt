package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.TableState

/** Mở order của bàn nếu có, ngược lại chọn bàn để xếp chỗ. */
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
