/*
 * These tests check backups in two ways. The first exports the database, copies the file into a
 * fresh data folder and opens it there to find the same order. The second checks that daily
 * auto-backup pruning keeps every manual snapshot and trims the dated daily files to fourteen,
 * always keeping today's.
 */
package com.cyretix.pos.util

import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import com.cyretix.pos.desktop.JdbcSqlDb
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BackupTest {
    @Test fun exportedBackupInAFreshDataFolderBringsTheOrdersBack() {
        val repo = TestShop.start()
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 2, "Kasir")
        val out = File(TestShop.home, Backup.suggestedName())
        Backup.exportTo { out.outputStream() }
        // what restoreFile does before its restart: the file becomes the fresh folder's rypos.db
        val db = File(Files.createTempDirectory("rypos-fresh").toFile(), ".rypos/rypos.db").also { it.parentFile.mkdirs() }
        out.copyTo(db)
        // Opening the copied file through a new Repo and finding the same order number shows the
        // export is a usable database on its own.
        assertEquals(repo.order(id)!!.number, Repo(JdbcSqlDb(db)).order(id)!!.number)
    }

    @Test fun autoDailyKeepsTheNewestDailyBackupsBesideManualSnapshots() {
        TestShop.start()
        // There are 15 manual snapshots and 14 old dailies, and autoDaily adds today's file, so
        // one daily must be dropped.
        repeat(15) { File(Backup.autoDir(), "rypos-manual-202001%02d-1200.db".format(it + 1)).writeText("x") }
        repeat(14) { File(Backup.autoDir(), "rypos-201901%02d.db".format(it + 1)).writeText("x") }
        Backup.autoDaily()
        val names = Backup.autoBackups().map { it.name }
        assertEquals(15, names.count { it.startsWith("rypos-manual-") })
        assertEquals(14, names.count { Regex("rypos-\\d{8}\\.db").matches(it) })
        // The one dropped is the oldest, 20190101, while today's file is kept.
        assertTrue("rypos-${SimpleDateFormat("yyyyMMdd").format(Date())}.db" in names && "rypos-20190101.db" !in names)
    }
}
