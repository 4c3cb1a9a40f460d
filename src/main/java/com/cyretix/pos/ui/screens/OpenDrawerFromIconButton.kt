package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

/**
 * Same fallback as openDrawerFromLabelButton: any non-null openDrawer result replaces the default.
 */
suspend fun openDrawerFromIconButton(scope: CoroutineScope) { App.toast(scope, PrintService.openDrawer(App.repo) ?: "Laci dibuka") }
