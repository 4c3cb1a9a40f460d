/*
 * Checks an edited user against two rules, saves it, then closes the editor. First it asks the
 * repository on the IO dispatcher whether another user already has this PIN. Then it counts the
 * other active owners in the loaded list. If either check fails, it sets an error and returns
 * without saving. Otherwise it stores a copy of the user with the trimmed name, then clears
 * editing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.App
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveUserPage(
    scope: CoroutineScope,
    u: User,
    pin: MutableState<String>,
    users: State<List<User>?>,
    err: MutableState<String>,
    r: MutableState<Role>,
    active: MutableState<Boolean>,
    name: MutableState<String>,
    pay: MutableState<Long>,
    editing: MutableState<User?>,
) {
    // Cegah simpan PIN yang sama di 2 user.
    val dup = withContext(Dispatchers.IO) { App.repo.pinTaken(pin.value, u.id) }
    // Minimal 1 Owner aktif: jangan bisa nonaktifkan/demote owner terakhir.
    val otherActiveOwners = users.value.orEmpty()
        .count { it.role == Role.OWNER && it.active && it.id != u.id }
    // The PIN check runs first, so its message wins when both checks fail. After an error, editing
    // stays set and the form stays open.
    if (dup) { err.value = "PIN sudah dipakai user lain"; return }
    // If u is the only active owner, the count is 0, so a non-owner role or inactive status is
    // refused. A null list also gives 0.
    if (otherActiveOwners == 0 && (r.value != Role.OWNER || !active.value)) {
        err.value = "Harus ada minimal 1 Owner aktif"; return
    }
    withContext(Dispatchers.IO) {
        App.repo.saveUser(
            u.copy(
                name = name.value.trim(),
                pin = pin.value,
                role = r.value,
                hourlyPay = pay.value,
                active = active.value,
            ),
        )
    }
    App.bump()
    App.toast(scope, "User disimpan")
    editing.value = null
}
