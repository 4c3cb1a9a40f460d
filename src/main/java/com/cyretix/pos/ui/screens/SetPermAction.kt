/*
 * Grants or revokes one permission for the role currently held in roleState, read when the action
 * runs.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Role

internal class SetPermAction(
    private val p: Perm,
    private val on: Boolean,
    private val roleState: MutableState<Role>
) : suspend () -> Unit {
    override suspend fun invoke() = App.repo.setPerm(roleState.value, p, on)
}
