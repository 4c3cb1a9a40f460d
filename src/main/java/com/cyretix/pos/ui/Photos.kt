package com.cyretix.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.cyretix.pos.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Foto produk offline: di-shrink JPEG lalu disimpan ke dataDir/items/. Selalu Single (1 foto/item).
 * Thumbnail di-cache; UI baca lewat [rememberItemPhoto] (di-decode off-main).
 */
object Photos {
    private const val MAX_SIDE = 480
    private const val CACHE = 60

    // akses cache SELALU di dalam synchronized; LRU (access order), maksimal CACHE entri
    private val cache = object : LinkedHashMap<Long, ImageBitmap>(16, 0.75f, true) {
        // The map is in access order, so this drops the least recently read entry once a put
        // pushes it past CACHE.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ImageBitmap>?) = size > CACHE
    }

    private fun dir(): File = File(App.platform.dataDir(), "items").apply { mkdirs() }
    fun file(itemId: Long): File = File(dir(), "$itemId.jpg")

    fun save(itemId: Long, imageBytes: ByteArray) {
        // The cache is dropped only after the new file is written. The next load then decodes the
        // new bytes.
        file(itemId).writeBytes(App.platform.shrinkToJpeg(imageBytes, MAX_SIDE))
        synchronized(cache) { cache.remove(itemId) }
    }

    fun delete(itemId: Long) {
        file(itemId).delete()
        synchronized(cache) { cache.remove(itemId) }
    }

    fun load(itemId: Long): ImageBitmap? {
        // In access order even a get reorders the map, so reads also need the lock.
        synchronized(cache) { cache[itemId] }?.let { return it }
        val f = file(itemId)
        // A missing file or a failed decode is not cached, so later calls look at the disk again.
        if (!f.exists()) return null
        val bmp = App.platform.decodeImage(f.readBytes())
        if (bmp != null) synchronized(cache) { cache[itemId] = bmp }
        return bmp
    }
}

/**
 * Muat foto produk [itemId] pakai produceState, di-decode di Dispatchers.IO. produceState re-run
 * tiap [itemId] atau [App.tick] berubah → foto langsung terbarui pasca-save/delete.
 * Error saat load/decode → null.
 */
@Composable
fun rememberItemPhoto(itemId: Long): ImageBitmap? {
    // This shows null until decoding finishes, and again each time itemId or App.tick restarts it.
    val bmp by produceState<ImageBitmap?>(null, itemId, App.tick) {
        value = withContext(Dispatchers.IO) { runCatching { Photos.load(itemId) }.getOrNull() }
    }
    return bmp
}
