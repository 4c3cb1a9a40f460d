package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Toggles the user's clock state through the repository.
internal suspend fun toggleClock(u: User): Boolean = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, so the repository call stays off the caller's thread.
    App.repo.toggleClock(u)
}
