package com.cyretix.pos

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.User
import com.cyretix.pos.license.Feature
import com.cyretix.pos.license.License
import com.cyretix.pos.license.Licensing
import com.cyretix.pos.net.ClientInfo
import com.cyretix.pos.net.CountingSqlDb
import com.cyretix.pos.net.LanServer
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.net.RemoteSqlDb
import com.cyretix.pos.platform.Platform
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Statis-state aplikasi: repo, sesi kasir, snackbar global. Bumps memacu recompose layar. */
object App {
    lateinit var repo: Repo
        private set
    lateinit var platform: Platform
        private set

    var user by mutableStateOf<User?>(null)
    var perms by mutableStateOf<Set<Perm>>(emptySet())

    // Lisensi: null (belum di-resolve) → semua fitur terbuka, lihat has().
    var license by mutableStateOf<License.Status?>(null)
    var licenseOpen by mutableStateOf(false)

    /**
     * An unresolved license opens every feature.
     */
    fun has(f: Feature): Boolean = license?.has(f) ?: true
    var tick by mutableIntStateOf(0)
        private set
    val snackbar = SnackbarHostState()

    /** Kode unik perangkat dari Licensing. */
    var deviceCode: String = ""
        private set

    // Mode jaringan aktif (di-set sekali di init). Terminal: local==null, kerja via
    // `remote`. Standalone/Server: `local` dipakai (Server juga buka `server`).
    var netMode: NetMode = NetMode.STANDALONE
        private set
    var remote: RemoteSqlDb? = null
        private set
    private var local: CountingSqlDb? = null
    /** Server LAN aktif (null bila belum dibuka). */
    private var server: LanServer? = null

    /** Status koneksi ke server (Terminal). Diisi polling; UI membaca state ini. */
    var netOnline by mutableStateOf(true)
    var netError by mutableStateOf<String?>(null)

    /** Daftar klien tersambung (Server mode). Diisi callback LanServer via mainPost. */
    var serverClients by mutableStateOf<List<ClientInfo>>(emptyList())
    val serverRunning get() = server != null

    fun init(p: Platform) {
        // Only the first call takes effect; later calls keep the existing repo and mode.
        if (::repo.isInitialized) return
        platform = p
        deviceCode = Licensing.deviceCode()
        val cfg = NetConfig.load()
        netMode = cfg.mode
        repo = when (cfg.mode) {
            NetMode.TERMINAL -> {
                val r = RemoteSqlDb(cfg.host, cfg.port, cfg.pin, deviceCode, p.deviceModel)
                remote = r
                Repo(r)
            }
            else -> {
                // Callback CountingSqlDb memicu bumpSoon() (bisa dari thread IO).
                val c = CountingSqlDb(p.openDatabase()) { bumpSoon() }
                local = c
                Repo(c)
            }
        }
        repo.setDeviceCode(deviceCode)
        if (cfg.mode == NetMode.TERMINAL) startTerminalSync()
    }

    // --- Terminal sync: poll server tiap 2 detik, recompose saat versi berubah ---

    /**
     * Debounce 300 ms + thread-safe: pemanggil bisa dari IO thread, jadi debounce-nya pakai
     * CAS atomic (bukan var non-atomic). [platform.mainPost] memindahkan bump()
     * (yang menulis `tick` Compose State) ke main thread.
     */
    private val bumpPending = AtomicBoolean(false)
    fun bumpSoon() {
        if (bumpPending.compareAndSet(false, true)) {
            // The flag is cleared before bump(), so a call made during or after the bump schedules
            // a fresh one. Calls inside the 300 ms window merge into one bump.
            platform.mainPost(300) { bumpPending.set(false); bump() }
        }
    }

    private fun startTerminalSync() {
        val r = remote ?: return
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // -1 means the first successful ping always bumps, whatever version the server
            // reports.
            var last = -1L
            while (true) {
                try {
                    val v = r.ping()
                    // Recompose only when the server version changes; a steady version causes no
                    // redraw.
                    if (v != last) { last = v; platform.mainPost { bump() } }
                    platform.mainPost { netOnline = true; netError = null }
                } catch (e: Exception) {
                    // A failed ping only flags the state offline; the loop keeps polling and
                    // recovers on the next success.
                    platform.mainPost { netOnline = false; netError = e.message }
                }
                delay(2000)
            }
        }
    }

    // --- Server mode lifecycle (bunyikan LanServer di atas `local`) ---

    fun startServer() {
        // Terminal mode has no `local`, so it can never host a server.
        val c = local ?: return
        if (server != null) return
        val s = LanServer(
            c,
            { c.version.get() },
            { Net.serverConfig() },
            { platform.mainPost { serverClients = server?.connected ?: emptyList() } },
        )
        try {
            s.start()
            // Assigned only after start() succeeds, so serverRunning stays false when opening
            // fails.
            server = s
        } catch (e: Throwable) {
            netError = "Server gagal dibuka: ${e.message}"
        }
    }

    fun stopServer() {
        server?.stop()
        server = null
        serverClients = emptyList()
    }

    /** Khusus tes: tutup repo lama lalu pasang DB baru dari platform. */
    fun resetForTest(p: Platform) {
        if (::repo.isInitialized) repo.close()
        platform = p
        repo = Repo(p.openDatabase())
    }

    /** Simpan konfigurasi mode baru lalu relaunch. */
    fun switchMode(cfg: NetConfig) {
        NetConfig.save(cfg)
        // Kalau bukan mode Server → matikan service server sebelum relaunch.
        if (cfg.mode != NetMode.SERVER) platform.stopServerService()
        platform.restartApp()
    }

    fun bump() { tick++ }

    /**
     * Perms are a snapshot taken at login; role changes apply only after logging in again.
     */
    fun login(u: User) { user = u; perms = repo.perms(u.role) }
    fun logout() { user = null; perms = emptySet() }

    fun can(p: Perm): Boolean = p in perms
    val staff: String get() = user?.name ?: ""

    fun toast(scope: CoroutineScope, msg: String) {
        // Dismisses the current snackbar so the new message shows at once instead of queueing.
        scope.launch { snackbar.currentSnackbarData?.dismiss(); snackbar.showSnackbar(msg) }
    }

    /** Eksekusi blok IO; tampilkan sukses/gagal otomatis lalu refresh UI. */
    fun io(scope: CoroutineScope, ok: String? = null, block: suspend () -> Unit) {
        scope.launch {
            // The block runs on IO, and bump() fires on both success and failure so the UI always
            // refreshes.
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onSuccess { bump(); if (ok != null) toast(scope, ok) }
                .onFailure { bump(); toast(scope, "Gagal: " + (it.message ?: it.javaClass.simpleName)) }
        }
    }
}
