package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.data.User
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton
import kotlinx.coroutines.launch

/** Login dengan PIN; tombol "Absen" mencatat jam masuk/keluar untuk PIN yang sama. */
@Composable
fun LoginScreen() {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }

    // Cari user untuk PIN; PIN salah atau gagal → pesan, PIN dikosongkan.
    fun withUser(action: suspend (User) -> Unit) {
        val p = pin
        if (p.isEmpty()) return
        scope.launch {
            val r = runCatching { findUserByPin(p) }
            val u = r.getOrNull()
            pin = ""
            when {
                r.isFailure -> msg = "Gagal: ${r.exceptionOrNull()?.message}"
                u == null -> msg = "PIN salah"
                else -> action(u)
            }
        }
    }

    Box(Modifier.fillMaxSize().background(C.dark), contentAlignment = Alignment.Center) {
        Column(Modifier.width(300.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            RyPosWordmark()
            Spacer(Modifier.height(24.dp))
            Text("Masukkan PIN", color = C.muted2)
            Text(if (pin.isEmpty()) "—" else "●".repeat(pin.length), color = C.surface, fontSize = 28.sp,
                modifier = Modifier.padding(vertical = 8.dp))
            Text(msg ?: "", color = C.brick, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "⌫")).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { k ->
                        Button(
                            onClick = {
                                msg = null
                                pin = when (k) { "C" -> ""; "⌫" -> pin.dropLast(1); else -> (pin + k).take(8) }
                            },
                            modifier = Modifier.weight(1f).height(60.dp).padding(vertical = 4.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = C.dark2, contentColor = C.surface),
                        ) { Text(k, fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Masuk", Modifier.fillMaxWidth().height(52.dp), enabled = pin.isNotEmpty()) {
                withUser { App.login(it) }
            }
            Spacer(Modifier.height(8.dp))
            GhostButton("Absen masuk / keluar", Modifier.fillMaxWidth(), color = C.surface, enabled = pin.isNotEmpty()) {
                withUser { u ->
                    val r = runCatching { toggleClock(u) }
                    App.toast(scope, r.fold({ if (it) "${u.name} absen masuk" else "${u.name} absen keluar" }, { "Gagal: ${it.message}" }))
                }
            }
        }
    }
}
