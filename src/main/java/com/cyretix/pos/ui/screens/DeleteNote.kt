/*
 * Deletes the given quick note from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.QuickNote

internal suspend fun deleteNote(n: QuickNote) {
    App.repo.deleteNote(n.id)
}
