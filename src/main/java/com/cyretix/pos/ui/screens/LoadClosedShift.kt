/*
 * Fetches the summary for the given shift on the IO dispatcher and writes the result into the
 * shared closed state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Shift
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadClosedShift(sh: Shift, closed: MutableState<Repo.ShiftSummary?>) {
    closed.value = withContext(Dispatchers.IO) { App.repo.shiftSummary(sh) }
}
