/*
 * Restores from a stream opener on the IO dispatcher; any exception from Backup.restoreFrom
 * reaches the caller.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.platform.InputStreamOpener
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreFromOpener(src: InputStreamOpener) = withContext(Dispatchers.IO) { Backup.restoreFrom(src) }
