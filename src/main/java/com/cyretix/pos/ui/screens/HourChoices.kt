/*
 * Shows one choice per hour from 10 to 22 as two digits, storing the tapped hour in shared state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.cyretix.pos.ui.Choice

@Composable
internal fun RowScope.HourChoices(hour: MutableIntState) {
    // Keying remember by h keeps each hour's callback stable across recompositions.
    for (h in 10..22) Choice("%02d".format(h), hour.intValue == h, remember(h) { { hour.intValue = h } })
}
