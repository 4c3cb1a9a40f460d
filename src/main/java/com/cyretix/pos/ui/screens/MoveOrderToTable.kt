package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Repo

/** Mengirim perintah pindah order ke meja lain ke [Repo]. */
internal suspend fun moveOrderToTable(repo: Repo, orderId: Long, table: DiningTable) {
    // Runs in the caller's context and triggers no refresh itself.
    repo.moveTable(orderId, table)
}
