/*
 * Runs the export through exportToOutput, then reports either success or the failure message by
 * toast.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.platform.OutputStreamOpener
import kotlinx.coroutines.CoroutineScope

/** proses ekspor + toast outcome. */
internal suspend fun exportBackup(out: OutputStreamOpener, scope: CoroutineScope) {
    // Exceptions are captured here rather than rethrown, so export failures reach the toast
    // instead of the caller.
    val r = runCatching { exportToOutput(out) }
    App.toast(scope, if (r.isSuccess) "Backup tersimpan" else "Gagal: ${r.exceptionOrNull()?.message}")
}
