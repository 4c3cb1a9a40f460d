/*
 * Shows one toggle choice per modifier group and marks those whose id is in the shared selected
 * list; a null group list shows nothing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.data.ModifierGroup
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.ModifierGroupChoices(groups: State<List<ModifierGroup>?>, selected: SnapshotStateList<Long>) {
    (groups.value ?: emptyList()).forEach { g ->
        Choice(g.name, g.id in selected) {
            // A tap removes the id if it is present and otherwise adds it, so taps never add a
            // second copy.
            if (g.id in selected) selected.remove(g.id) else selected.add(g.id)
        }
    }
}
