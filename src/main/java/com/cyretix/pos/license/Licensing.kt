package com.cyretix.pos.license

import com.cyretix.pos.App
import com.cyretix.pos.platform.KeyValue

/** Wiring lisensi: kode perangkat, verifikasi, jam dimundurkan, & anti-reset lintas reinstall/clear-data. */
object Licensing {
    private const val PREFS = "rypos_license"

    fun deviceCode(): String = License.deviceCode(App.platform.rawDeviceId())

    /**
     * Status lisensi saat ini. install_at diambil paling awal dari DB dan prefs cadangan,
     * jadi hilangnya salah satu jejak tidak mereset trial.
     * last_seen dicatat di kedua tempat (nilai terbesar) → jam dimundurkan terdeteksi.
     */
    fun check(now: Long = System.currentTimeMillis()): License.Status {
        val backup: KeyValue = App.platform.prefs(PREFS)
        val fromDb = App.repo.setting("install_at").toLongOrNull()
        // A stored 0 counts as absent.
        val fromBackup = backup.getLong("install_at", 0L).takeIf { it > 0L }
        // Taking the minimum means wiping one store cannot move the install time later. With
        // neither present, the trial starts now.
        val installAt = listOfNotNull(fromDb, fromBackup).minOrNull() ?: now
        val lastSeen = maxOf(
            App.repo.setting("last_seen").toLongOrNull() ?: 0L,
            backup.getLong("last_seen", 0L),
        )
        // The prefs copy is used only when the DB value is blank.
        val stored = App.repo.setting("license_code").ifBlank { backup.getString("license_code") }
        val st = License.status(deviceCode(), stored, installAt, lastSeen, now)
        // tulis ulang jejak di DB & prefs; last_seen hanya maju.
        if (fromDb == null || fromDb != installAt) App.repo.setSetting("install_at", installAt.toString())
        // last_seen never moves backward, so a clock set back is still caught on later checks.
        val newSeen = maxOf(lastSeen, now)
        App.repo.setSetting("last_seen", newSeen.toString())
        backup.putLong("install_at", installAt)
        backup.putLong("last_seen", newSeen)
        return st
    }

    /** Coba aktivasi. true kalau kode valid utk perangkat ini (lalu disimpan). */
    fun activate(activation: String): Boolean {
        // The normalized form is both verified and stored, so check() reads exactly what passed.
        val clean = License.normalizeActivation(activation)
        if (!License.verify(deviceCode(), clean)) return false
        App.repo.setSetting("license_code", clean)
        App.platform.prefs(PREFS).putString("license_code", clean) // jejak cadangan di prefs
        return true
    }
}
