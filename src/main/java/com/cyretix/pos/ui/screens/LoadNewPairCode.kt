package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brand-new pairing key, made off the Main dispatcher. */
suspend fun loadNewPairCode(): String = withContext(Dispatchers.IO) { Net.newPairCode() }
