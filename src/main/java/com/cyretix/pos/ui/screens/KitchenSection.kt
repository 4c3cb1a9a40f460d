package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Centered
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.load
import kotlinx.coroutines.delay

/** Layar dapur: tiket pesanan yang sudah dikirim, tertua dulu, dengan umur tiap tiket. */
@Composable
fun KitchenSection() {
    val scope = rememberCoroutineScope()
    val tickets by load { App.repo.kitchenQueue() }
    var perItem by remember { mutableStateOf(false) }
    // Umur tiket diperbarui tiap 30 detik.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); now = System.currentTimeMillis() } }
    val list = tickets ?: emptyList()

    Column(Modifier.fillMaxSize()) {
        PageHeader("Dapur", "${list.size} tiket menunggu") {
            Choice("Tiket", !perItem) { perItem = false }
            Choice("Per item", perItem) { perItem = true }
        }
        if (list.isEmpty()) {
            Centered { Text("Tidak ada pesanan di dapur", color = C.muted) }
            return@Column
        }
        LazyVerticalGrid(
            GridCells.Adaptive(280.dp), Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                list.size,
                KitchenKeyAt({ it.order.id }, list),
                KitchenSpanAt({ _, _ -> GridItemSpan(1) }, list),
                KitchenContentTypeAt(KitchenNullContentType(), list),
            ) { i -> KitchenTicketItem(list, now, scope, perItem)(this, i) }
        }
    }
}
