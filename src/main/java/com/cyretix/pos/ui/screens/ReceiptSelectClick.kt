/*
 * Click handler that stores this order's id in the shared selected state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Order

class ReceiptSelectClick(private val order: Order, private val selected: MutableState<Long?>) : () -> Unit
{

    override fun invoke() {
        selected.value = order.id
    }

}
