/*
 * Opens the cash drawer, then toasts PrintService's returned message or, on null, a fixed
 * confirmation.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.openCashDrawer(repo: Repo) {
    App.toast(this, PrintService.openDrawer(repo) ?: "Laci dibuka")
}
