/*
 * Prints the order's bill receipt, then shows a toast with the returned text, or with a fixed
 * message when that text is null.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

internal class UnpaidReceiptPrint(private val scope: CoroutineScope, private val id: Long) : suspend () -> Unit {
    override suspend operator fun invoke() {
        App.toast(
            scope,
            PrintService.receipt(App.repo, id, bill = true) ?: "Tagihan dicetak"
        )
    }
}
