/*
 * Deletes a modifier group from the shared repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.ModifierGroup

suspend fun deleteModifierGroup(g: ModifierGroup) {
    App.repo.deleteModifierGroup(g.id)
}
