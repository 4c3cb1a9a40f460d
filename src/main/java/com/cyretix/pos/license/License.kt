package com.cyretix.pos.license

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Lisensi device-locked & offline. Aplikasi ini hanya memverifikasi (public key);
 * kode aktivasi ditandatangani dengan private key pasangannya.
 *
 * Pesan diteken = "RYPOS|2|<DEVICE>|<PAKET>" — tag paket masuk ke pesan, jadi paket tak bisa di-spoof.
 * Kode aktivasi = prefiks tier 1 huruf + base64url(tanda tangan ECDSA):
 *   'B' = Basic, 'R' = Pro, 'P' = Premium.
 */
object License {
    private const val DAY = 86_400_000L
    const val TRIAL_DAYS = 7

    // Public key EC P-256 (X.509 SPKI, base64).
    private const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIS8sciAI281nHjTYHTN5fBs5z/nSrynBNxLw4+e0f/e0IYCgD2AT7aDtBm2Ccp0vQOpMYbCO7rYkEqHeWa5ZBw=="
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // tanpa O/0/I/1 biar ga ketuker

    /** Kode perangkat (RYP-XXXX-XXXX-XXXX) dari ID mentah perangkat. */
    fun deviceCode(rawId: String): String {
        // Only the first 12 digest bytes are used. Since 256 is a multiple of 32, each byte picks
        // any alphabet character equally often.
        val h = MessageDigest.getInstance("SHA-256").digest("rypos-device|$rawId".toByteArray(Charsets.UTF_8))
        val raw = (0 until 12).map { ALPHABET[(h[it].toInt() and 0xFF) % 32] }.joinToString("")
        // Example: 12 characters become RYP-XXXX-XXXX-XXXX, three groups of four.
        return "RYP-" + raw.chunked(4).joinToString("-")
    }

    /**
     * Lowercase or spaced input yields the same signed message, so a retyped code still verifies.
     */
    fun normalizeDevice(code: String): String = code.trim().uppercase().replace(" ", "")
    /** Sisakan huruf, angka, '-' dan '_' (karakter base64url); spasi/baris baru dan lainnya dibuang. */
    fun normalizeActivation(code: String): String = code.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    /** Pesan yang benar-benar diteken. */
    fun message(deviceCode: String, pkg: Pkg): String =
        "RYPOS|2|${normalizeDevice(deviceCode)}|${pkg.name}"

    /** true kalau kode aktivasi sah untuk perangkat ini. */
    fun verify(deviceCode: String, activation: String): Boolean = packageOf(deviceCode, activation) != null

    /** Paket dari prefiks aktivasi+tanda-tangan — null kalau palsu/salah device. */
    fun packageOf(deviceCode: String, activation: String): Pkg? = try {
        val clean = normalizeActivation(activation)
        // The prefix is also signed into the message, so changing it makes verification fail
        // rather than upgrade the package.
        val pkg = when (clean.firstOrNull()) {
            'B' -> Pkg.BASIC
            'R' -> Pkg.PRO
            'P' -> Pkg.PREMIUM
            else -> return null
        }
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))
        // Everything after the prefix is URL-safe base64. Bad input throws and ends as null
        // through the catch.
        val refuses = Base64.getUrlDecoder().decode(clean.drop(1))
        val ok = Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(message(deviceCode, pkg).toByteArray(Charsets.UTF_8)); verify(refuses)
        }
        if (ok) pkg else null
    } catch (e: Throwable) { null }

    /** usable = bisa dipakai: sudah aktif, atau trial masih berjalan dan jam tidak dimundurkan. */
    data class Status(
        val deviceCode: String,
        val activated: Boolean,
        val daysLeft: Int,
        val clockTampered: Boolean,
        val pkg: Pkg = Pkg.PREMIUM,
    ) {
        /**
         * Activation overrides both an expired trial and a clock set back.
         */
        val usable: Boolean get() = activated || (daysLeft > 0 && !clockTampered)
        fun has(f: Feature): Boolean = f in pkg.features
    }

    fun status(deviceCode: String, activation: String?, installAt: Long, lastSeen: Long, now: Long): Status {
        val pkg = if (activation.isNullOrBlank()) null else packageOf(deviceCode, activation)
        // Up to one day behind the last seen time is tolerated. Only a larger gap counts as
        // tampered.
        val tampered = now < lastSeen - DAY
        // Example: installed 7.5 days ago gives used 7, daysLeft 0. A clock before install counts
        // as 0 days used.
        val used = ((now - installAt).coerceAtLeast(0) / DAY).toInt()
        // Without a valid code the trial runs as Premium, so every feature is available during it.
        return Status(deviceCode, pkg != null, (TRIAL_DAYS - used).coerceAtLeast(0), tampered, pkg ?: Pkg.PREMIUM)
    }

    const val PRICE_LABEL = "mulai Rp 1.599.000"
    const val BUY_URL = "https://vendor.example/pos/#beli"
}
