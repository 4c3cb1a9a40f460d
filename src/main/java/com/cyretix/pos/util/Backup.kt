package com.cyretix.pos.util

import com.cyretix.pos.App
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.platform.InputStreamOpener
import com.cyretix.pos.platform.OutputStreamOpener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Backup dan pemulihan dengan menyalin satu file DB. */
object Backup {
    private const val KEEP = 14   // jumlah backup harian otomatis yang disimpan
    private val DAILY = Regex("rypos-\\d{8}\\.db")

    fun dbFile(): File = App.platform.dbFile()
    fun autoDir(): File = File(App.platform.dataDir(), "backup").apply { mkdirs() }
    fun autoBackups(): List<File> = autoDir().listFiles { f -> f.name.endsWith(".db") }
        ?.sortedByDescending { it.name }.orEmpty()

    /** Backup otomatis harian, paling banyak satu per hari. */
    fun autoDaily() {
        if (App.repo.setting("auto_backup", "1") != "1") return
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (autoBackups().any { it.name.contains(today) }) return
        snapshot("rypos-$today.db")
        // Only the daily backups (rypos-yyyyMMdd.db, newest first) count: those past the 14 newest
        // are deleted; manual snapshots ("rypos-manual-…", sorting above them) are kept.
        autoBackups().filter { DAILY.matches(it.name) }.drop(KEEP).forEach { it.delete() }
    }

    /** Snapshot DB ke folder backup internal aplikasi. */
    fun snapshot(name: String = "rypos-manual-${Fmt.fileStamp()}.db"): File {
        // Only the main DB file is copied, so it is checkpointed first.
        App.repo.checkpoint()
        return dbFile().copyTo(File(autoDir(), name), overwrite = true)
    }

    /** Ekspor → tulis DB ke tujuan yang dipilih pengguna. */
    fun suggestedName() = "rypos-backup-${Fmt.fileStamp()}.db"
    fun exportTo(out: OutputStreamOpener) {
        App.repo.checkpoint()
        out.open().use { o -> dbFile().inputStream().use { it.copyTo(o) } }
    }

    /** Impor dari file pilihan → pulihkan, lalu restart aplikasi. */
    fun restoreFrom(src: InputStreamOpener) {
        val tmp = File(App.platform.dataDir(), "restore.tmp")
        src.open().use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
        restoreFile(tmp)
    }

    fun restoreFile(src: File) {
        // Validasi header SQLite agar tidak timpa DB dengan file sembarang.
        val head = src.inputStream().use { s -> ByteArray(16).also { s.read(it) } }
        require(String(head, Charsets.US_ASCII).startsWith("SQLite format 3")) { "File bukan backup database yang valid" }
        // The connection must be closed before the file underneath it is replaced.
        App.repo.close()
        val dst = dbFile()
        // Stale WAL and shared-memory files would be replayed over the restored DB, so both are
        // removed before the copy.
        File(dst.path + "-wal").delete(); File(dst.path + "-shm").delete()
        src.copyTo(dst, overwrite = true)
        // Restart so the app reopens the restored file.
        App.platform.restartApp()
    }
}
