package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the user for the entered PIN through the repository.
internal suspend fun findUserByPin(p: String): User? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, so the PIN lookup stays off the caller's thread.
    App.repo.userByPin(p)
}
