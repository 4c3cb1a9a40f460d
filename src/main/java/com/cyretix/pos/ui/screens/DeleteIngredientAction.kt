/*
 * Asks App.repo to delete an ingredient, passing only its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient

internal suspend fun deleteIngredientAction(ingredient: Ingredient) {
    App.repo.deleteIngredient(ingredient.id)
}
