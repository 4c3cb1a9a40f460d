package com.cyretix.pos.platform

import androidx.compose.runtime.Composable

import com.cyretix.pos.App

/** Platform back-button / system-back handling. Call from shared Compose screens. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) = App.platform.BackHandler(enabled, onBack)
