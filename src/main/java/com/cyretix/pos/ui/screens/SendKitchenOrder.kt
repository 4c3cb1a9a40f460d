/*
 * Calls sendToKitchen for the order, then pairs the items it returns with the order reloaded
 * afterward.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

suspend fun sendKitchenOrder(repo: Repo, orderId: Long): Pair<List<OrderItem>, Order> {
    val unsent = repo.sendToKitchen(orderId)
    val order = repo.order(orderId)!!
    return unsent to order
}
