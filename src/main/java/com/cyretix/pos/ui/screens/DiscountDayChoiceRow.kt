/*
 * Draws a toggle Choice for each day name, all backed by one string state holding the selected
 * days, so several days can be on at once.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cyretix.pos.ui.Choice

internal class DiscountDayChoiceRow(
    private val dayNames: List<String>,
    private val days: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        choiceRow: RowScope,
    ) {
        dayNames.forEachIndexed { i, n ->
            // Selected days are kept as a sorted string of digits, '1' being the first day name.
            val c = ('1' + i)
            Choice(n, days.value.contains(c), {
                toggleDay(c, days)
            })
        }
    }

    /**
     * Toggles one day: a present digit is removed, and an absent one is appended and the string
     * re-sorted, so "13" plus '2' becomes "123" and removing '2' gives "13" again.
     */
    private fun toggleDay(
        c: Char,
        days: MutableState<String>,
    ) {
        days.value =
            if (days.value.contains(c)) {
                days.value.replace(c.toString(), "")
            } else {
                (days.value + c).toCharArray().sorted().joinToString("")
            }
    }
}
