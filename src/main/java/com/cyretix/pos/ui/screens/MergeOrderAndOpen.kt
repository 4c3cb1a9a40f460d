package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mengirim perintah gabung order ke [Repo] di IO lalu membuka order tujuan. */
internal suspend fun mergeOrderAndOpen(
    scope: CoroutineScope,
    target: Order,
    openOrder: (Long) -> Unit,
    repo: Repo,
    orderId: Long
) {
    // The merge is awaited first, so the target opens only after it completes; a failure skips the
    // refresh, toast and navigation.
    withContext(Dispatchers.IO) { repo.mergeOrders(orderId, target.id) }
    App.bump()
    App.toast(scope, "Digabung ke ${target.title}")
    openOrder(target.id)
}
