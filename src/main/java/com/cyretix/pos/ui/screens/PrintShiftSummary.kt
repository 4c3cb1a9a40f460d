/*
 * Sends a shift summary to the printer and toasts its returned message, falling back to fixed text
 * on null.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

internal suspend fun printShiftSummary(scope: CoroutineScope, summary: Repo.ShiftSummary) {
    App.toast(scope, PrintService.shift(App.repo, summary) ?: "Dicetak")
}
