package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** proses restore dari file, toast bila gagal. */
internal suspend fun restoreBackupFile(f: File, scope: CoroutineScope) {
    // Failure is only reported by toast; the caller never sees the exception.
    runCatching { restoreFromFile(f) }
        .onFailure { App.toast(scope, "Gagal: ${it.message}") }
}
