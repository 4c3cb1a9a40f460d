/*
 * Prints a receipt and toasts the message the print service returns, or "Dicetak" when it returns
 * null.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

class ReceiptPrint(private val scope: CoroutineScope, private val id: Long)
{

    suspend fun run() = App.toast(scope, PrintService.receipt(App.repo, id, true) ?: "Dicetak")

}
