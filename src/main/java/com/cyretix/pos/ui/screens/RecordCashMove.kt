/*
 * Records a cash movement under key for the current staff member.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal suspend fun recordCashMove(key: String, amount: Long, note: String) {
    App.repo.addCashMove(key, amount, note, App.staff)
}
