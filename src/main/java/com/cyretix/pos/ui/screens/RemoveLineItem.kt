package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

/** Remove a line, passing the void reason and the current staff. */
internal suspend fun removeLineItem(repo: Repo, line: OrderItem, reason: String) {
    // The removal is recorded against whoever App.staff holds at call time.
    repo.removeItem(line.id, reason, App.staff)
}
