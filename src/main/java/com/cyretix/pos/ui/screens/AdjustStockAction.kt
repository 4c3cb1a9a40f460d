package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun adjustStockAction(
    ingredient: Ingredient,
    delta: Double,
    kindDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
) {
    // The note is trimmed but the kind is not; the change is recorded against App.staff.
    App.repo.adjustStock(
        ingredientId = ingredient.id,
        delta = delta,
        kind = kindDelegate.value,
        note = noteDelegate.value.trim(),
        staff = App.staff,
    )
}
