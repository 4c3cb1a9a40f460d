/*
 * Shows one Choice per Role entry in the row; tapping one writes that role into the shared state.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Role
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.RoleChoices(role: MutableState<Role>) {
    Role.entries.forEach { x -> Choice(x.label, role.value == x) { role.value = x } }
}
