package com.cyretix.pos.ui.screens

import com.cyretix.pos.util.Backup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Snapshot backup lokal. Suspend, jalan di IO. */
internal suspend fun snapshotBackup(): File = withContext(Dispatchers.IO) { Backup.snapshot() }
