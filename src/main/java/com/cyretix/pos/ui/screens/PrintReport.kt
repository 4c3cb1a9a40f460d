package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

private suspend fun printReport(scope: CoroutineScope, rep: Repo.Report) {
    // A null result shows the default "Dicetak" toast; otherwise the returned text is shown.
    val payload = PrintService.report(App.repo, rep) ?: "Dicetak"
    App.toast(scope, payload)
}
