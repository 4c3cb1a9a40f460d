/*
 * Runs a LAN database server: a TCP accept loop starts one thread per terminal, and a UDP loop
 * answers discovery probes with the server name and bound port. Each connection must first send a
 * hello that passes the pairing code, licence and device-quota checks. After that, each JSON
 * request runs against the shared SqlDb and is answered with ok or fail plus the current
 * version(). The clients map is shared by all threads and drives both the connected list and the
 * quota count. stop clears running and closes the sockets so blocked accept, receive and read
 * calls end their loops.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.SqlDb
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/** Server LAN. Terima TCP dari terminal + jawab pencarian server lewat UDP. */
class LanServer(
    private val db: SqlDb,
    private val version: () -> Long,
    private val config: () -> ServerConfig,
    private val onClientsChanged: () -> Unit = {},
) {
    private var server: ServerSocket? = null
    private var udp: DatagramSocket? = null
    // Keyed by socket so a reconnecting device's old session can be found and closed; concurrent
    // because accept, client and caller threads all touch it.
    private val clients = ConcurrentHashMap<Socket, ClientInfo>()
    // Volatile so loops on other threads see stop() clearing it.
    @Volatile private var running = false

    /** Terminal yang sedang tersambung — diurutkan berdasar waktu konek. */
    val connected: List<ClientInfo> get() = clients.values.sortedBy { it.since }
    val boundPort: Int get() = server?.localPort ?: -1

    fun start(port: Int = Protocol.PORT) {
        // A second start is ignored; if bind throws, running stays false and start can be retried.
        if (running) return
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        running = true
        server = ss
        thread(isDaemon = true, name = "rypos-accept") {
            while (running) {
                // A failed accept, such as after stop closes the socket, ends the loop.
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "rypos-client") { handle(s) }
            }
        }
        thread(isDaemon = true, name = "rypos-discovery") { discoveryLoop() }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
        runCatching { udp?.close() }
        clients.keys.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Balas "RYPOS?" UDP broadcast supaya terminal bisa auto-temu. */
    private fun discoveryLoop() {
        val sock = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true; broadcast = true
                bind(InetSocketAddress(Protocol.DISCOVERY_PORT))
            }
        }.getOrNull() ?: return
        udp = sock
        val buf = ByteArray(256)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            if (runCatching { sock.receive(p) }.isFailure) break
            // Only a payload that is exactly "RYPOS?" after trimming gets a reply; anything else
            // is skipped.
            String(p.data, 0, p.length, Charsets.UTF_8).takeIf { it.trim() == "RYPOS?" } ?: continue
            val reply = JSONObject()
                .put("rypos", Protocol.VERSION)
                .put("name", config().name)
                .put("port", boundPort)
                .toString().toByteArray(Charsets.UTF_8)
            // The reply goes back to the sender's own address and port, not to a broadcast.
            runCatching { sock.send(DatagramPacket(reply, reply.size, p.address, p.port)) }
        }
    }

    private fun ok(): JSONObject = JSONObject().put("ok", true).put("v", version())
    private fun fail(msg: String): JSONObject =
        JSONObject().put("ok", false).put("err", msg).put("v", version())

    private fun handle(s: Socket) {
        s.tcpNoDelay = true
        // With no request for 90 seconds the read throws SocketTimeoutException, an IOException,
        // which ends the session.
        s.soTimeout = 90_000
        val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
        val w = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
        try {
            // --- handshake: hello harus op pertama ---
            val hello = Protocol.read(r) ?: return
            if (hello.optString("op") != "hello") { Protocol.send(w, fail("Butuh hello")); return }
            val cfg = config()
            val device = hello.optString("device").ifBlank { s.inetAddress.hostAddress ?: "?" }
            // The connecting device is excluded, so a reconnect does not count against its own
            // quota.
            val occupied = clients.values.map { it.device }.filter { it != device }.toSet()
            val reject = when {
                hello.optString("pin") != cfg.pairCode ->
                    "Kode pairing salah. Lihat kode di perangkat Server: Pengaturan › Jaringan perangkat."
                !cfg.usable ->
                    "Lisensi RyPOS di perangkat Server sudah habis. Aktifkan lisensi di Server."
                // For example, with maxDevices 3 and two other terminals, 2+2=4>3 is rejected;
                // with one other terminal, 3 is allowed.
                occupied.size + 2 > cfg.maxDevices ->   // +2 = server sendiri + perangkat baru ini
                    "Kuota paket ${cfg.pkg} penuh (${cfg.maxDevices} perangkat termasuk Server). Upgrade paket untuk menambah perangkat."
                else -> null
            }
            if (reject != null) { Protocol.send(w, fail(reject)); return }
            // perangkat sama reconnect → buang sesi lamanya
            clients.entries.filter { it.value.device == device }.forEach {
                // Closing the old socket makes its thread's read fail, so that thread's finally
                // block cleans up its own entry.
                runCatching { it.key.close() }; clients.remove(it.key)
            }
            val now = System.currentTimeMillis()
            clients[s] = ClientInfo(device, hello.optString("name").take(40),
                s.inetAddress.hostAddress ?: "", now, now)
            onClientsChanged()
            Protocol.send(w, ok().put("server", cfg.name).put("pkg", cfg.pkg)
                .put("activated", cfg.activated).put("trialDaysLeft", cfg.trialDaysLeft)
                .put("maxDevices", cfg.maxDevices))

            // --- loop request ---
            while (running) {
                val req = Protocol.read(r) ?: break
                clients[s]?.lastSeen = System.currentTimeMillis()
                // transaction() sends its own replies, so nothing is sent here.
                if (req.optString("op") == "tb") { transaction(r, w); continue }  // TRANSAKSI
                Protocol.send(w, process(req))
            }
        } catch (e: IOException) {
            // koneksi putus / read timeout
        } finally {
            // This runs on every exit, including rejected or malformed hellos and timeouts.
            clients.remove(s)
            runCatching { s.close() }
            onClientsChanged()
        }
    }

    /** Satu database dipegang satu terminal seterusnya — sampai commit, rollback, atau koneksi putus. */
    private fun transaction(r: BufferedReader, w: BufferedWriter) {
        try {
            // This thread stays inside db.transaction for as long as the terminal keeps sending
            // statements.
            db.transaction {
                Protocol.send(w, ok())            // ack "tb"
                while (true) {
                    val q = Protocol.read(r) ?: throw IOException("Terminal terputus di tengah transaksi")
                    // "tc" returns from the block normally, leading to the ok below; "tr" leaves
                    // by throwing Rollback; any other op falls through to process.
                    when (q.optString("op")) {
                        "tc" -> return@transaction           // commit
                        "tr" -> throw Rollback()             // rollback
                        "tb" -> { Protocol.send(w, ok()); continue }   // "tb" bersarang cukup di-ack
                    }
                    Protocol.send(w, process(q))
                }
            }
            // The commit is acknowledged only after db.transaction has returned.
            Protocol.send(w, ok())
        } catch (e: Rollback) {
            // A rollback is acknowledged with ok as well, so the terminal cannot tell it apart
            // from a commit.
            Protocol.send(w, ok())
        }
        // IOException meneruskan ke handle() untuk menutup koneksi
    }

    private class Rollback : RuntimeException()

    private fun process(req: JSONObject): JSONObject = try {
        /**
         * Args are parsed before dispatch, so a bad args array fails any op, ping included.
         */
        val a = Protocol.args(req.optJSONArray("args"))
        when (req.optString("op")) {
            "q" -> ok().put("r", Protocol.rows(db.query(req.getString("sql"), a)))
            "x" -> { db.exec(req.getString("sql"), a); ok() }
            "i" -> ok().put("id", db.insert(req.getString("t"),
                Protocol.vals(req.getJSONObject("vals")),
                Conflict.valueOf(req.optString("c", "NONE"))))
            "u" -> ok().put("n", db.update(req.getString("t"),
                Protocol.vals(req.getJSONObject("vals")), req.getString("w"), a))
            "d" -> ok().put("n", db.delete(req.getString("t"), req.getString("w"), a))
            "ping" -> ok()
            else -> fail("Operasi tidak dikenal")
        }
    } catch (e: Exception) {
        // Any exception becomes a fail reply carrying its message, and the connection stays open.
        fail(e.message ?: e.javaClass.simpleName)
    }
}
