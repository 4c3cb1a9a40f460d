/*
 * Deletes the given modifier from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Modifier

internal suspend fun deleteModifier(m: Modifier) {
    App.repo.deleteModifier(m.id)
}
