/*
 * Supplies the fixed logout tile for the menu grid, labelled Keluar with a logout icon.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import com.cyretix.pos.ui.C

class MenuLogoutTile(
    private val
logout: () -> Unit
) {
    @Composable
    fun LazyGridItemScope.Item() {
    ModuleTile(
        "Keluar",
        Icons.AutoMirrored.Filled.Logout, C.dark2,
        0,
        logout
    )
}
}
