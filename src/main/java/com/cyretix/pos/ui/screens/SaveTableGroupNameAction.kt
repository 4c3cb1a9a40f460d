/*
 * Renames the captured table group to the trimmed text in nameState, read when the action runs,
 * and saves it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.TableGroup

internal class SaveTableGroupNameAction(
    private val g: TableGroup,
    private val nameState: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() { App.repo.saveTableGroup(g.copy(name = nameState.value.trim())) }
}
