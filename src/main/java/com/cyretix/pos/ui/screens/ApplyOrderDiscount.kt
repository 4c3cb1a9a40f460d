package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Order

/**
 * Applies the order discount; a blank name falls back to "<value>%" for
 * percent discounts or "Potongan" otherwise.
 */
internal suspend fun applyOrderDiscount(
    order: Order,
    name: MutableState<String>,
    kind: MutableIntState,
    value: MutableState<Long>,
) {
    App.repo.setOrderDiscount(
        order.id,
        name.value.ifBlank {
            // For example, kind 0 with value 10 and a blank name gives "10%".
            if (kind.intValue == 0) "${value.value}%" else "Potongan"
        },
        kind.intValue,
        value.value,
    )
}
