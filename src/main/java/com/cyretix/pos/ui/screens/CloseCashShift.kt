/*
 * Closes the current cash shift on the IO dispatcher, then updates the screen state and, if a
 * summary came back, prints it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun closeCashShift(
    counted: MutableState<Long>, note: MutableState<String>, closing: MutableState<Boolean>,
    closed: MutableState<Repo.ShiftSummary?>, scope: CoroutineScope,
) {
    val r = withContext(Dispatchers.IO) { App.repo.closeShift(counted.value, note.value.trim(), App.staff) }
    // closing is cleared even when closeShift returns null; closed then stays null and nothing
    // prints.
    App.bump(); closing.value = false; closed.value = r
    // A toast appears only when shift returns a message.
    if (r != null) PrintService.shift(App.repo, r)?.let { App.toast(scope, it) }
}
