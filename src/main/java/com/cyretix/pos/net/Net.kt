/*
 * Gathers network and pairing details for server mode. It lists the device's active non-loopback
 * IPv4 addresses and keeps a six-digit pairing PIN in the repository settings. It also builds a
 * ServerConfig from the company name, that PIN and the license state.
 */
package com.cyretix.pos.net

import com.cyretix.pos.App
import com.cyretix.pos.license.Licensing
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import kotlin.random.asKotlinRandom

object Net {

    /** Alamat IPv4 lokal perangkat (antarmuka aktif, bukan loopback). */
    fun localAddresses(): List<String> = runCatching {
        // Any exception during interface enumeration yields an empty list instead of failing the
        // caller.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

    /** PIN pairing server (dibuat sekali lalu disimpan). */
    fun pairCode(): String {
        val s = App.repo.setting("pair_code")
        // A blank stored value counts as unset, so the first call generates and saves a PIN.
        return if (s.isNotBlank()) s else newPairCode()
    }

    fun newPairCode(): String {
        // The upper bound of nextInt is exclusive, so the PIN lies in 100000..999998 and always
        // has six digits.
        val p = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
        // Replaces any stored code.
        App.repo.setSetting("pair_code", p)
        return p
    }

    fun serverConfig(): ServerConfig {
        // Runs a fresh license check when App.license is null.
        val lic = App.license ?: Licensing.check()
        return ServerConfig(
            name = App.repo.company().name,
            pairCode = pairCode(),
            maxDevices = lic.pkg.devices,
            pkg = lic.pkg.label,
            usable = lic.usable,
            trialDaysLeft = lic.daysLeft,
            activated = lic.activated,
        )
    }
}
