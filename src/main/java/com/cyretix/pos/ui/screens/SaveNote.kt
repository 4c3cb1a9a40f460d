/*
 * Saves a new quick note with the given kind and text.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.QuickNote

internal suspend fun saveNote(kind: String, text: String) {
    App.repo.saveNote(QuickNote(0L, kind, text))
}
