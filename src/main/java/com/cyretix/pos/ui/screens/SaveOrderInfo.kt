/*
 * Sends the order-info dialog's current states to the repository as one update for the order,
 * trimming every text value.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderType

/** Mengirim update info order ke repo; ongkir hanya untuk order delivery. */
internal suspend fun saveOrderInfo(
    order: Order,
    guestsState: MutableIntState,
    noteState: MutableState<String>,
    tabState: MutableState<String>,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    feeState: MutableState<Long>
) {
    // Arguments go note, tab, address, phone, name, not this function's parameter order; the fee
    // becomes null for any non-delivery order.
    App.repo.updateOrderInfo(
        order.id,
        guestsState.intValue,
        noteState.value.trim(),
        tabState.value.trim(),
        addressState.value.trim(),
        phoneState.value.trim(),
        nameState.value.trim(),
        if (order.type == OrderType.DELIVERY) feeState.value else null
    )
}
