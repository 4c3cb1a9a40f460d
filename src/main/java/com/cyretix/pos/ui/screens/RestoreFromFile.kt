/*
 * Moves the file restore onto the IO dispatcher, suspending the caller until it finishes.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.util.Backup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreFromFile(f: File) = withContext(Dispatchers.IO) { Backup.restoreFile(f) }
