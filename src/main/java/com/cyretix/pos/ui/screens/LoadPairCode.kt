package com.cyretix.pos.ui.screens

import com.cyretix.pos.net.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The till's OWN pairing key, read off the Main dispatcher. */
suspend fun loadPairCode(): String = withContext(Dispatchers.IO) { Net.pairCode() }
