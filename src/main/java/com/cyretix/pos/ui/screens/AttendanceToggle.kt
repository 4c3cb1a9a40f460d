package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Toggle absensi user di thread IO, lalu bump dan tampilkan toast MASUK/KELUAR. */
suspend fun toggleAttendance(scope: CoroutineScope, u: User) {
    // toggleClock runs on the IO dispatcher; true means the user is now clocked in (MASUK), false
    // clocked out (KELUAR).
    val inNow = withContext(Dispatchers.IO) { App.repo.toggleClock(u) }
    // bump runs only after the repository write has finished.
    App.bump(); App.toast(scope, "${u.name} absen ${if (inNow) "MASUK" else "KELUAR"}")
}
