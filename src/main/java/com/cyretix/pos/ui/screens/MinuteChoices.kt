/*
 * Shows four quarter-hour minute choices and stores the tapped one in shared state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.cyretix.pos.ui.Choice

@Composable
internal fun RowScope.MinuteChoices(minute: MutableIntState) {
    for (m in listOf(0, 15, 30, 45))
        // Each label is a colon plus two digits, so 0 shows as ":00"; remember keyed by m keeps
        // each callback stable.
        Choice(":%02d".format(m), minute.intValue == m, remember(m) { { minute.intValue = m } })
}
