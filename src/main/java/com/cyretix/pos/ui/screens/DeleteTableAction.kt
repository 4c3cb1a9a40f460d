/*
 * Removes the captured table from the repository by its id when this suspend action runs.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable

internal class DeleteTableAction(private val t: DiningTable) : suspend () -> Unit {
    override suspend fun invoke() { App.repo.deleteTable(t.id) }
}
