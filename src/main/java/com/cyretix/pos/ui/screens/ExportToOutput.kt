package com.cyretix.pos.ui.screens

import com.cyretix.pos.platform.OutputStreamOpener
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ekspor backup ke output opener. */
internal suspend fun exportToOutput(out: OutputStreamOpener) = withContext(Dispatchers.IO) { Backup.exportTo(out) }
