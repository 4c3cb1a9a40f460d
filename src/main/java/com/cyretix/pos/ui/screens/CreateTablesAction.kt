package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.TableGroup

internal class CreateTablesAction(
    private val g: TableGroup,
    private val countState: MutableIntState,
    private val prefixState: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val start = App.repo.tables(g.id).maxOfOrNull { it.sort } ?: 0
        // Numbering continues after the group's highest table number, so a gap left by a deleted
        // table is not filled with a name that is still in use
        repeat(countState.intValue) {
            // With tables numbered up to 3 and a count of 2, this yields 4 and 5, named prefix+"4"
            // and prefix+"5". A count of zero or less creates nothing.
            val n = start + it + 1
            App.repo.saveTable(DiningTable(0L, g.id, "${prefixState.value}$n", 4, n))
        }
    }
}
