/*
 * Renders one menu grid cell by index as a module tile. Its badge count is read from shared state
 * for inventory or kitchen.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class MenuGridItemContent(
    private val items: List<Section>,
    private val go: (Section) -> Unit,
    private val low: State<Int?>, private val kitchen: State<Int?>
) {
    @Composable
    fun LazyGridItemScope.Content(
        index: Int
    ) {
        // The index must be within items; an out-of-range index throws.
        val s = items[index]
        val badge = when (s) {
            // A null count falls back to a badge of 0.
            Section.INVENTORY -> low.value ?: 0
            Section.KITCHEN -> kitchen.value ?: 0
            else -> 0 // modul lain: badge 0
        }
    ModuleTile(s.label, s.icon, s.color, badge) { go(s) }
}
}
