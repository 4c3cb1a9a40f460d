/*
 * Implements the Platform contract for a desktop JVM. It keeps prefs and the database under one
 * data folder, derives a stable device id, schedules work on the Swing event thread, prints
 * through Java print services, converts images, loads bundled fonts and opens AWT file dialogs.
 * The constructor creates the data folder, so dataDir, dbFile and prefs can write into it straight
 * away. printerSend moves to the IO dispatcher. The file pickers block inside a modal AWT dialog
 * until the user closes it.
 */
package com.cyretix.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import com.cyretix.pos.data.Schema
import com.cyretix.pos.data.SqlDb
import com.cyretix.pos.platform.InputStreamOpener
import com.cyretix.pos.platform.KeyValue
import com.cyretix.pos.platform.OutputStreamOpener
import com.cyretix.pos.platform.Platform
import java.awt.FileDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Properties
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

class DesktopPlatform : Platform {
    /**
     * Set when os.name contains "win". It picks the data folder, whether the registry is queried
     * for the device id, and the launcher used by restartApp.
     */
    private val windows = System.getProperty("os.name").lowercase().contains("win")

    override val id: String = "windows"
    /**
     * The host name, or the fixed label if the lookup throws. rawDeviceId also hashes this value
     * as its last fallback.
     */
    override val deviceModel: String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("PC Windows")

    // %APPDATA%\RyPOS dgn fallback ~/.rypos
    private val root: File =
        (if (windows) System.getenv("APPDATA")?.let { File(it, "RyPOS") } else null)
            ?: File(System.getProperty("user.home"), ".rypos")

    /**
     * Created once at construction. An existing folder is left as it is.
     */
    init {
        root.mkdirs()
    }

    // ---- identitas perangkat stabil ----
    override fun rawDeviceId(): String {
        // Sources are tried in order: the registry MachineGuid (Windows only), then
        // /etc/machine-id, then a MAC address, then a host-name hash. Each step sits in
        // runCatching, so a failure falls through to the next. The prefix (win-, linux-, pc-)
        // shows which source won.
        if (windows) {
            runCatching {
                val p = ProcessBuilder(
                    "reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"
                ).redirectErrorStream(true).start()
                // The output is read fully before waitFor, so the child cannot stall on a full
                // output pipe.
                val out = p.inputStream.reader().readText()
                p.waitFor()
                // Captures the hex-and-dash GUID after REG_SZ. runCatching is inline, so this
                // return leaves rawDeviceId itself.
                Regex("MachineGuid\\s+REG_SZ\\s+([0-9a-fA-F-]+)").find(out)?.groupValues?.get(1)
                    ?.let { return "win-$it" }
            }
        }
        runCatching {
            val id = File("/etc/machine-id").readText().trim()
            if (id.isNotBlank()) return "linux-$id"
        }
        runCatching {
            // Sorting by interface name makes the choice independent of enumeration order. A
            // 6-byte address gives "pc-" plus 12 hex characters.
            val mac = java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { !it.isLoopback && it.hardwareAddress != null }
                .sortedBy { it.name }
                .firstOrNull()?.hardwareAddress
            if (mac != null) return "pc-" + mac.joinToString("") { "%02x".format(it) }
        }
        // SHA-256 yields 64 hex characters and take(16) keeps the first 16, so the result is "pc-"
        // plus 16 characters. It changes if the host name changes.
        val h = MessageDigest.getInstance("SHA-256")
            .digest(deviceModel.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "pc-" + h.take(16)
    }

    // ---- key-value sederhana, tersimpan di disk ----
    override fun prefs(name: String): KeyValue = object : KeyValue {
        // Stored as prefs/<name>.properties under the data folder. The prefs folder is made when
        // this object is created.
        private val file = File(root, "prefs").also { it.mkdirs() }.let { File(it, "$name.properties") }

        // Rereads the whole file on every call. A missing file gives empty Properties, so the
        // getters return their defaults.
        private fun load(): Properties = Properties().apply {
            if (file.exists()) FileInputStream(file).use { load(it) }
        }

        private fun save(p: Properties) = FileOutputStream(file).use { p.store(it, "RyPOS") }

        override fun getString(key: String, def: String): String = load().getProperty(key) ?: def
        // A stored value that does not parse as a Long also yields def.
        override fun getLong(key: String, def: Long): Long = load().getProperty(key)?.toLongOrNull() ?: def

        // Each put is a read-modify-write of the whole file. Locking on this object stops two puts
        // through the same instance from dropping each other's key.
        @Synchronized
        override fun putString(key: String, value: String) {
            val p = load(); p.setProperty(key, value); save(p)
        }

        @Synchronized
        override fun putLong(key: String, value: Long) {
            val p = load(); p.setProperty(key, value.toString()); save(p)
        }
    }

    // ---- penyimpanan & DB ----
    override fun dataDir(): File = root
    override fun dbFile(): File = File(root, Schema.NAME)
    /**
     * Each call opens a new JdbcSqlDb on the same file.
     */
    override fun openDatabase(): SqlDb = JdbcSqlDb(dbFile())

    override fun mainPost(delayMs: Long, block: () -> Unit) {
        // With no delay the block goes straight to the event thread. Otherwise a one-shot Swing
        // Timer runs it, and that also fires on the event thread.
        if (delayMs <= 0) SwingUtilities.invokeLater { block() }
        else javax.swing.Timer(delayMs.toInt()) { block() }.apply { isRepeats = false }.start()
    }

    override fun restartApp() {
        runCatching {
            // relaunch jar (atau classpath) lewat JVM saat ini dgn folder data yg sama, lalu keluar
            val java = File(System.getProperty("java.home"), "bin/" + if (windows) "javaw.exe" else "java").path
            // the loader's own classpath (mvn exec:java), else the JVM's (-jar / -cp)
            val cp = (DesktopPlatform::class.java.classLoader as? java.net.URLClassLoader)?.urLs
                ?.joinToString(File.pathSeparator) { File(it.toURI()).path } ?: System.getProperty("java.class.path")
            // The child gets the same user.home, so it resolves the same data folder. Failures are
            // swallowed by runCatching.
            ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"), "-cp", cp, "com.cyretix.pos.desktop.MainKt").start()
        }
        // Runs whether or not the relaunch started.
        exitProcess(0)
    }

    // ---- cetak: USB (Windows) / LAN ----
    override suspend fun printerSend(p: Printer, data: ByteArray) = withContext(Dispatchers.IO) {
        // Only the WINDOWS connection is sent here. The printer is matched on the trimmed address,
        // ignoring case, and AUTOSENSE lets the service treat the bytes as raw data. Every other
        // connection type ends in IllegalStateException in this method.
        if (p.conn == PrinterConn.WINDOWS) {
            val svc = PrintServiceLookup.lookupPrintServices(null, null)
                .firstOrNull { it.name.equals(p.address.trim(), ignoreCase = true) }
                ?: error("Printer \"${p.address}\" tidak ditemukan di Windows")
            val doc = SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
            svc.createPrintJob().print(doc, null)
        } else {
            error("Bluetooth belum didukung di Windows. Pakai printer USB (Printer Windows) atau LAN.")
        }
    }

    override val printerConnections: List<String> = listOf(PrinterConn.WINDOWS, PrinterConn.LAN)

    override fun pickablePrinters(): List<Pair<String, String>> =
        runCatching {
            // Each service name serves as both the stored value and the label. A lookup failure
            // gives an empty list.
            PrintServiceLookup.lookupPrintServices(null, null).map { it.name to it.name }
        }.getOrDefault(emptyList())

    // ---- layanan & gambar ----
    override fun startServerService() = App.startServer()
    override fun stopServerService() = App.stopServer()

    /**
     * Returns null for bytes the decoder cannot read.
     */
    override fun decodeImage(bytes: ByteArray): ImageBitmap? =
        runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

    override fun shrinkToJpeg(bytes: ByteArray, maxSide: Int): ByteArray {
        val src = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes))
            ?: error("Gambar tidak bisa dibaca")
        // The scale is capped at 1, so small images are never enlarged. For 4000x3000 with maxSide
        // 1024, the scale is 0.256, giving 1024x768.
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(src.width, src.height))
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        // coerceAtLeast keeps thin images valid. For example, 5000x3 at scale 0.2048 would round
        // the height to 0, so it becomes 1.
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        // RGB without alpha, because JPEG carries none. The white background in drawImage fills
        // transparent pixels with white.
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null); g.dispose()
        val baos = ByteArrayOutputStream()
        javax.imageio.ImageIO.write(out, "jpg", baos)
        return baos.toByteArray()
    }

    // ---- font Noto bawaan ----
    private fun font(file: String, weight: FontWeight): Font {
        // The font must be bundled: a missing resource throws at !!. The identity is unique per
        // file.
        val b = DesktopPlatform::class.java.getResourceAsStream("/fonts/$file.ttf")!!.use { it.readBytes() }
        return androidx.compose.ui.text.platform.Font(identity = "rypos-$file", data = b, weight = weight)
    }

    /**
     * Lazy, so the font bytes are read on first use only.
     */
    override val uiFont: FontFamily by lazy {
        FontFamily(
            font("NotoSans-Regular", FontWeight.Normal),
            font("NotoSans-Bold", FontWeight.Bold),
        )
    }
    override val monoFont: FontFamily by lazy {
        FontFamily(
            font("NotoSansMono-Regular", FontWeight.Normal),
            font("NotoSansMono-Bold", FontWeight.Bold),
        )
    }

    // ---- tidak berlaku di desktop: no-op ----
    @Composable override fun BackHandler(enabled: Boolean, onBack: () -> Unit) {}

    @Composable override fun screenWidthDp(): Int {
        val px = LocalWindowInfo.current.containerSize.width
        val dp = with(LocalDensity.current) { px.toDp().value.toInt() }
        // The container width is 0 before the window is laid out, so 1280 is used until then.
        return if (dp > 0) dp else 1280
    }

    // ---- file (simpan/buka/gambar) via FileDialog AWT ----
    private fun dialog(title: String, mode: Int, file: String = "", filter: (String) -> Boolean = { true }): File? {
        // No owner frame. Showing the dialog blocks until it closes, and a cancel leaves files
        // empty, so the method returns null.
        val d = FileDialog(null as java.awt.Frame?, title, mode)
        d.file = file
        d.setFilenameFilter { _, name -> filter(name) }
        d.isVisible = true
        return d.files.firstOrNull()
    }

    /**
     * Keyed on this and onPicked, so a new callback builds a new launcher lambda.
     */
    @Composable
    override fun rememberSaveFile(mime: String, onPicked: (OutputStreamOpener?) -> Unit): (String) -> Unit =
        remember(this, onPicked) {
            { name ->
                val f = dialog("Simpan file", FileDialog.SAVE, file = name)
                // The stream opens only when the caller invokes the opener. Null means the dialog
                // was cancelled.
                onPicked(f?.let { OutputStreamOpener { FileOutputStream(it) } })
            }
        }

    @Composable
    override fun rememberOpenFile(onPicked: (InputStreamOpener?) -> Unit): () -> Unit =
        remember(this, onPicked) {
            {
                // "*.db" is passed as the dialog's initial file name.
                val f = dialog("Pilih file backup", FileDialog.LOAD, file = "*.db")
                onPicked(f?.let { InputStreamOpener { FileInputStream(it) } })
            }
        }

    @Composable
    override fun rememberPickImage(onPicked: (ByteArray?) -> Unit): () -> Unit =
        remember(this, onPicked) {
            {
                val f = dialog("Pilih foto menu", FileDialog.LOAD) {
                    // A name without a dot compares as a whole, so it matches none of the
                    // extensions.
                    it.lowercase().substringAfterLast('.') in setOf("jpg", "jpeg", "png", "webp", "bmp")
                }
                // Reads the entire file into memory.
                onPicked(f?.readBytes())
            }
        }

    /**
     * Returns a launcher that does nothing.
     */
    @Composable override fun rememberPrinterPermission(): () -> Unit = {}
}
