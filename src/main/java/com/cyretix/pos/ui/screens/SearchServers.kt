/*
 * Runs discovery on the IO dispatcher, stores the results in found, then clears searching.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.net.RemoteSqlDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Searches for servers; an empty list when discovery fails. */
suspend fun searchServers(
    found: MutableState<List<Pair<String, String>>>,
    searching: MutableState<Boolean>
) {
    found.value = withContext(Dispatchers.IO) { runCatching { RemoteSqlDb.discover() }.getOrElse { emptyList() } }
    // Cleared only after found is assigned, so a finished search already shows its new list.
    searching.value = false
}
