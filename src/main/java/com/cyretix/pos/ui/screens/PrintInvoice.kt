/*
 * Prints the order's bill via PrintService, toasting its returned message or, on null, a
 * confirmation.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.printInvoice(repo: Repo, orderId: Long) {
    App.toast(this, PrintService.receipt(repo, orderId, bill = true) ?: "Tagihan dicetak")
}
