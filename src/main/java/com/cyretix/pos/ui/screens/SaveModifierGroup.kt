/*
 * Saves a modifier group from form state: it trims the name and keeps the maximum selection no
 * lower than the minimum or 1.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.ModifierGroup

suspend fun saveModifierGroup(
    g: ModifierGroup,
    nameState: MutableState<String>,
    minState: MutableIntState,
    maxState: MutableIntState,
) {
    val name = nameState.value.trim()
    val min = minState.intValue
    // For example, min 3 and max 2 save max 3, and min 0 and max 0 save max 1; min itself is not
    // clamped.
    val max = maxState.intValue.coerceAtLeast(maxOf(1, min))
    App.repo.saveModifierGroup(g.copy(name = name, minSel = min, maxSel = max))
}
