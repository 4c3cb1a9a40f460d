/*
 * Exports the database, changes a setting, then restores the export and checks that the old value
 * is back and that a manual backup snapshot gets listed. Restarts are counted through a Platform
 * wrapper, so the test can reset App and reopen the database itself.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.desktop.DesktopPlatform
import com.cyretix.pos.platform.Platform
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Own JVM: the restore closes and reopens the database (App.resetForTest stands in for the restart). */
class SettingsBackupTest {
    @Test fun exportedBackupRestores() = runBlocking {
        TestShop.start()
        App.repo.setSetting("name", "Sebelum")
        val f = File(TestShop.home, "export.db")
        exportToOutput { f.outputStream() }
        App.repo.setSetting("name", "Sesudah")
        var restarts = 0
        // Delegates everything to DesktopPlatform but counts restart requests instead of
        // restarting.
        val p = object : Platform by DesktopPlatform() { override fun restartApp() { restarts++ } }
        App.resetForTest(p)
        val junk = File(TestShop.home, "junk.db").apply { writeText("bukan database") }
        // A file that is not a database is refused with an exception before any restart, so the
        // count ends at one.
        assertFailsWith<IllegalArgumentException> { restoreFromFile(junk) }
        restoreFromFile(f)
        assertEquals(1, restarts)
        App.resetForTest(p)
        assertEquals("Sebelum", App.repo.company().name)
        val files = mutableStateOf(emptyList<File>())
        snapshotAndRefreshBackups(files, CoroutineScope(Dispatchers.Default))
        assertTrue(files.value.single().name.startsWith("rypos-manual-"))
    }
}
