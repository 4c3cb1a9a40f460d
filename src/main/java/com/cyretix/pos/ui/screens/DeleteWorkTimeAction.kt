package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.WorkTime
import kotlinx.coroutines.CoroutineScope

/** Hapus sebuah catatan jam kerja dari repositori secara asinkron lewat [App.io]. */
internal class DeleteWorkTimeAction(
    private val scope: CoroutineScope,
    private val w: WorkTime,
) : () -> Unit {
    override fun invoke() {
        // Only the id of w is read when the delete runs.
        App.io(scope) { App.repo.deleteWorkTime(w.id) }
    }
}
