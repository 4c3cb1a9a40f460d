package com.cyretix.pos

import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.Repo
import com.cyretix.pos.desktop.DesktopPlatform
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The seeded shop of a fresh data folder, opened through the program's own start (App.init with the desktop
 * platform). Each test class runs in its own JVM, so each gets its own folder.
 */
object TestShop {
    val home: File by lazy {
        Files.createTempDirectory("rypos-test").toFile().also { System.setProperty("user.home", it.path) }
    }

    fun start(): Repo {
        home
        App.init(DesktopPlatform())
        return App.repo
    }

    fun login(pin: String) = App.login(App.repo.userByPin(pin)!!)

    /** Starts the printer stand-in (stubs/PrinterStub.java) and saves a LAN printer of [kind] pointing at it. */
    fun printer(kind: String = "STRUK"): File {
        val out = File(home, "printer-$kind.bin")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/PrinterStub.java", "0", out.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val port = p.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
        val id = App.repo.savePrinter(Printer(0, "Stub $kind", kind, "LAN", "127.0.0.1", port, 32, 1, true, true))
        if (kind == "STRUK") App.repo.setSetting("receipt_printer_id", id.toString())
        return out
    }

    /** Waits until the stand-in's capture file holds [text] (the printer writes after the job returns). */
    fun printed(out: File, text: String, timeoutMs: Long = 20_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (out.exists() && String(out.readBytes(), Charsets.ISO_8859_1).contains(text)) return true
            TimeUnit.MILLISECONDS.sleep(50)
        }
        return false
    }
}
