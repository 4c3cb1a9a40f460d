package com.cyretix.pos.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily

import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.SqlDb

import java.io.File

/** Platform-specific services used by the shared code. */
interface Platform {
    val id: String
    val deviceModel: String
    fun rawDeviceId(): String

    // Storage
    fun prefs(name: String): KeyValue
    fun dataDir(): File
    /** The SQLite database file. */
    fun dbFile(): File
    fun openDatabase(): SqlDb
    /**
     * delayMs defaults to 0, so callers may pass only the block.
     */
    fun mainPost(delayMs: Long = 0, block: () -> Unit)
    fun restartApp()

    // Printing
    suspend fun printerSend(p: Printer, data: ByteArray)
    fun pickablePrinters(): List<Pair<String, String>>
    val printerConnections: List<String>

    // Background server service
    fun startServerService()
    fun stopServerService()

    // Images
    fun decodeImage(bytes: ByteArray): ImageBitmap?
    /** JPEG bytes, downscaled so the longest side is at most `maxSide`. */
    fun shrinkToJpeg(bytes: ByteArray, maxSide: Int): ByteArray

    // Fonts
    val uiFont: FontFamily
        get() = FontFamily.Default
    /**
     * Default getter returns FontFamily.Monospace unless a platform overrides it.
     */
    val monoFont: FontFamily
        get() = FontFamily.Monospace

    // UI integration
    @Composable fun BackHandler(enabled: Boolean, onBack: () -> Unit)
    /**
     * Composable, so callable only from composable code.
     */
    @Composable fun screenWidthDp(): Int

    // I/O (file save / open / image pick — each returns a launcher; null = cancelled)
    /** mime: the file type; the launcher takes the suggested file name. */
    @Composable fun rememberSaveFile(mime: String, onPicked: (OutputStreamOpener?) -> Unit): (String) -> Unit
    /**
     * Returns a launcher; onPicked receives an opener, not an open stream.
     */
    @Composable fun rememberOpenFile(onPicked: (InputStreamOpener?) -> Unit): () -> Unit
    @Composable fun rememberPickImage(onPicked: (ByteArray?) -> Unit): () -> Unit
    /** Returns a launcher that requests printer permission. */
    @Composable fun rememberPrinterPermission(): () -> Unit
}
