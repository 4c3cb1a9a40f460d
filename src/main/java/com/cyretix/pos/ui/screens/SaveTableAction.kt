/*
 * Saves an edited copy of the captured table, reading its name and seat count from UI state when
 * the action runs.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable

internal class SaveTableAction(
    private val t: DiningTable,
    private val nameState: MutableState<String>,
    private val seatsState: MutableIntState
) : suspend () -> Unit {
    /**
     * The name is trimmed, and every other field keeps the captured table's value.
     */
    override suspend fun invoke() { App.repo.saveTable(t.copy(name = nameState.value.trim(), seats = seatsState.intValue)) }
}
