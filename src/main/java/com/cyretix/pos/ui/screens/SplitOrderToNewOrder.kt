package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

/** Mengirim perintah split order ke [Repo] sesuai [moves]; mengembalikan id order baru. */
internal suspend fun splitOrderToNewOrder(repo: Repo, orderId: Long, moves: Map<Long, Int>): Long =
    repo.splitOrder(orderId, moves, App.staff)
