/*
 * Saves a member type built from form state: the name is trimmed, the discount is parsed as a
 * whole percent, and the earn and point values are stored unchanged.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.MemberType

suspend fun saveMemberType(
    type: MemberType,
    name: MutableState<String>,
    disc: MutableState<String>,
    earn: MutableState<Long>,
    value: MutableState<Long>,
) {
    // Discount text "150" saves 100, "-5" saves 0, and "abc" or blank saves 0.
    App.repo.saveMemberType(
        type.copy(
            name = name.value.trim(),
            discountPct = disc.value.toIntOrNull()?.coerceIn(0, 100) ?: 0,
            earnPer = earn.value,
            pointValue = value.value,
        )
    )
}
