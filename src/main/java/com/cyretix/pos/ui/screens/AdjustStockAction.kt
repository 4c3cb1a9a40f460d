/*
 * Sends a stock change for one ingredient to App.repo, reading kind and note from their states at
 * call time.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun adjustStockAction(
    ingredient: Ingredient,
    delta: Double,
    kind: MutableState<String>,
    note: MutableState<String>,
) {
    App.repo.adjustStock(
        ingredientId = ingredient.id,
        delta = delta,
        kind = kind.value,
        note = note.value.trim(),
        staff = App.staff,
    )
}
