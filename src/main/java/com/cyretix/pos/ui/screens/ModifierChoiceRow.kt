package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.cyretix.pos.data.Modifier
import com.cyretix.pos.data.ModifierGroup
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.Choice

/**
 * Choice option row for one modifier group inside the modifier dialog.
 */
internal class ModifierChoiceRow(
    private val ms: List<Modifier>,
    private val sel: Set<Long>,
    private val g: ModifierGroup,
    private val picked: SnapshotStateMap<Long, Set<Long>>,
) {

    @Composable
    operator fun invoke(choiceRow: RowScope) {
        ms.forEach { m ->
            val label = m.name + if (m.price > 0) " +${Money.dots(m.price)}" else ""
            Choice(label, m.id in sel) {
                // Tapping a selected option always removes it, even in single-choice groups, so a
                // group can end up empty.
                picked[g.id] = when {
                    m.id in sel -> sel - m.id
                    // Single-choice groups replace the selection; multi-choice
                    // groups add the option while below maxSel.
                    g.maxSel <= 1 -> setOf(m.id)
                    // A full group ignores further taps: with maxSel 2 and {1, 2} chosen, tapping
                    // 3 keeps {1, 2}.
                    sel.size < g.maxSel -> sel + m.id
                    else -> sel
                }
            }
        }
    }
}
