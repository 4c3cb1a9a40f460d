/*
 * Opens the cash drawer and toasts the returned message, or Laci dibuka when the call returns
 * null.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.print.PrintService
import kotlinx.coroutines.CoroutineScope

suspend fun openDrawerFromLabelButton(scope: CoroutineScope) { App.toast(scope, PrintService.openDrawer(App.repo) ?: "Laci dibuka") }
