/*
 * Writes the report as CSV to a stream from the given opener on the IO dispatcher, then shows a
 * toast with the result.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.platform.OutputStreamOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCsv(scope: CoroutineScope, opener: OutputStreamOpener, report: Repo.Report) {
    // Any exception from opening or writing is caught here, so the toast can show its message.
    val r = runCatching {
        // use closes the stream even when the write throws.
        withContext(Dispatchers.IO) { opener.open().use { it.write(csv(report).toByteArray()) } }
    }
    App.toast(scope, if (r.isSuccess) "CSV tersimpan" else "Gagal: ${r.exceptionOrNull()?.message}")
}
