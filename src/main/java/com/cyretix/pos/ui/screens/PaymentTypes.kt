/*
 * Draws one Choice per (value, label) pair and selects the pair whose value matches the shared int
 * state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.cyretix.pos.ui.Choice

@Composable
internal fun RowScope.PaymentTypes(types: List<Pair<Int, String>>, type: MutableIntState) {
    // Tapping a choice writes its value into the state, so exactly the matching label is marked.
    types.forEach { (value, label) ->
        Choice(label, type.intValue == value) { type.intValue = value }
    }
}
