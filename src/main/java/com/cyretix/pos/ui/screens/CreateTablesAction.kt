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
        val start = App.repo.tables(g.id).size
        // Numbering continues after the group's existing tables
        repeat(countState.intValue) {
            // With 3 existing tables and a count of 2, this yields 4 and 5, named prefix+"4" and
            // prefix+"5". A count of zero or less creates nothing.
            val n = start + it + 1
            App.repo.saveTable(DiningTable(0L, g.id, "${prefixState.value}$n", 4, n))
        }
    }
}
