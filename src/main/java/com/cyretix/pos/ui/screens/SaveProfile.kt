/*
 * Saves the four shop profile fields as settings, each trimmed of surrounding whitespace.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

suspend fun saveProfile(name: MutableState<String>, address: MutableState<String>, phone: MutableState<String>, footer: MutableState<String>) {
    // Each write is awaited in turn, so if one throws, the later writes do not run.
    App.repo.setSetting("name", name.value.trim())
    App.repo.setSetting("address", address.value.trim())
    App.repo.setSetting("phone", phone.value.trim())
    App.repo.setSetting("footer", footer.value.trim())
}
