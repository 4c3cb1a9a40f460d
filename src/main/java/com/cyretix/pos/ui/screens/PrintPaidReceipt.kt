/*
 * Prints a receipt for the given Order's id, toasting PrintService's returned message or, when
 * null, a fixed confirmation.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.printPaidReceipt(repo: Repo, order: Order) {
    App.toast(this, PrintService.receipt(repo, order.id, true) ?: "Struk dicetak")
}
