/*
 * Restores from a stream opener on the IO dispatcher and shows a toast only when the restore
 * fails.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.platform.InputStreamOpener
import kotlinx.coroutines.CoroutineScope

/** proses restore dari sumber, toast bila gagal. */
internal suspend fun restoreBackup(src: InputStreamOpener, scope: CoroutineScope) {
    // A successful restore shows no message here, and the error text may be null.
    runCatching { restoreFromOpener(src) }
        .onFailure { App.toast(scope, "Gagal: ${it.message}") }
}
