package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the code on the IO dispatcher, then stores it in the panel state.
internal suspend fun fetchServerCode(code: MutableState<String>) {
    // The assignment runs after withContext returns, so it happens back on the caller's
    // dispatcher, not on IO.
    code.value = withContext(Dispatchers.IO) { loadPairCode() }
}
