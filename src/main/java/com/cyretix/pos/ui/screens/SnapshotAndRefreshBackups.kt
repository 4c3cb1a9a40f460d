/*
 * Makes a local snapshot, then reloads the auto-backup list into Compose state and confirms by
 * toast.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.util.Backup
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Snapshot backups + refresh daftar + toast. */
internal suspend fun snapshotAndRefreshBackups(files: MutableState<List<File>>, scope: CoroutineScope) {
    // Reading the list after the snapshot completes lets it include the new file; failures here
    // are not caught.
    snapshotBackup(); files.value = Backup.autoBackups()
    App.toast(scope, "Backup lokal dibuat")
}
