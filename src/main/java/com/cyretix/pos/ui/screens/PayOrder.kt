/*
 * Settles an order for App.staff and returns the Order that repo.pay produces.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo

suspend fun payOrder(repo: Repo, orderId: Long, tenders: SnapshotStateList<Repo.Tender>): Order {
    // toList hands repo a copy, not the live state list.
    return repo.pay(orderId, tenders.toList(), App.staff)
}
