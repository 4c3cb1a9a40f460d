/*
 * Prints a closed shift's summary, then toasts the message shift returns, or the fixed fallback
 * text when it returns null.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

internal suspend fun printClosedShiftSummary(scope: CoroutineScope, summary: Repo.ShiftSummary) {
    App.toast(scope, PrintService.shift(App.repo, summary) ?: "Dicetak")
}
