/*
 * Opens a shift for App.staff, reading openingCash's value only at call time.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

suspend fun openShift(repo: Repo, openingCash: MutableState<Long>) {
    repo.openShift(openingCash.value, App.staff)
}
