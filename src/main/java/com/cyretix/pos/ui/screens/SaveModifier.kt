/*
 * Saves a copy of the modifier with its name trimmed and its price taken from form state, so other
 * fields keep their values.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Modifier

suspend fun saveModifier(
    m: Modifier,
    name: MutableState<String>,
    price: MutableState<Long>,
) {
    App.repo.saveModifier(
        m.copy(
            name = name.value.trim(),
            price = price.value,
        )
    )
}
