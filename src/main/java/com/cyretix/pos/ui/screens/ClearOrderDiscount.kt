/*
 * Clears an order's discount by writing a blank name, kind 0 and zero value.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order

/**
 * Clears the order discount.
 */
internal suspend fun clearOrderDiscount(order: Order) {
    App.repo.setOrderDiscount(order.id, "", 0, 0L)
}
