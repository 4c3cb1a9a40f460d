/*
 * Saves an expense from the form state for the current staff member, trimming name and note but
 * passing category, amount and drawer unchanged.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

internal suspend fun saveExpense(
    cat: MutableState<String>, name: MutableState<String>, amount: MutableState<Long>,
    note: MutableState<String>, drawer: MutableState<Boolean>,
) {
    App.repo.addExpense(cat.value, name.value.trim(), amount.value, note.value.trim(), drawer.value, App.staff)
}
