/*
 * Removes the captured table group from the repository by its id when this suspend action runs.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.TableGroup

internal class DeleteTableGroupAction(private val g: TableGroup) : suspend () -> Unit {
    override suspend fun invoke() { App.repo.deleteTableGroup(g.id) }
}
