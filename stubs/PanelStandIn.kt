// Stand-in for the WiFi module and the alarm panel behind it (a device, not rebuilt here).
// It listens where the app connects: port 2026 takes the one panel-kind byte and answers 16 bytes,
// port 2025 carries the panel's own frames. Every reply is computed from a memory image, a text file
// that the user writes (format in README.md), and every write (0x60, set time 0x30) is stored in it.
package stubs

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object PanelStandIn {
    private val memory = HashMap<Int, Byte>()   // key: bank shl 16 or address (SP/NE96: bank 0)
    private val events = HashMap<Int, Byte>()   // event log: record n starts at n * record size
    private var ident = HashMap<String, String>()
    private var servers = listOf<ServerSocket>()
    /** The panel kind last written to port 2026 (1 SP, 2 MG, 3 NE96, 4/5 EVO, 6 EVO HA). */
    @Volatile var kind = 0
    /** Every frame received on 2025, as hex, newest last. */
    val received: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Milliseconds to wait before each 2025 reply, for a slow link. */
    @Volatile var replyDelay = 0L
    /** Init replies (0x72, 0x5F, login) sent in two TCP segments; port 2026's answer cut to this size and the link held open. */
    @Volatile var splitInit = false
    @Volatile var kindReplySize = 16

    private val evo get() = kind >= 4
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }
    private fun identBytes(key: String) = hex(ident[key] ?: "")

    @Synchronized fun load(image: File) {
        memory.clear(); events.clear(); ident = HashMap(); received.clear(); replyDelay = 0; splitInit = false; kindReplySize = 16
        for (raw in image.readLines()) {
            val w = raw.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (w.isEmpty()) continue
            when (w[0]) {
                "mem" -> write(memory, address(w[1]), hex(w.drop(2).joinToString("")))
                "event" -> write(events, w[1].toInt(16) * recordSize(), hex(w.drop(2).joinToString("")))
                "name" -> ident["name"] = raw.substringAfter("name ").substringBefore('#').trimEnd('\n').padEnd(6).take(6)
                else -> ident[w[0]] = w.drop(1).joinToString("")
            }
        }
    }

    private fun recordSize() = if ((ident["family"] ?: "") == "evo") 12 else 16
    private fun address(s: String) = if (':' in s) (s.substringBefore(':').toInt(16) shl 16) or s.substringAfter(':').toInt(16) else s.toInt(16)
    @Synchronized fun write(map: HashMap<Int, Byte>, at: Int, bytes: List<Byte>) = bytes.forEachIndexed { i, b -> map[at + i] = b }
    @Synchronized fun read(map: HashMap<Int, Byte>, at: Int, n: Int) = ByteArray(n) { map[at + it] ?: 0 }
    /** Bytes of the panel's memory, for a test or a run to look at or change. */
    fun peek(at: Int, n: Int) = read(memory, at, n)
    fun poke(at: Int, bytes: ByteArray) = write(memory, at, bytes.toList())

    fun start(host: String = "127.0.0.1") {
        if (servers.isNotEmpty()) return
        val ip = InetAddress.getByName(host)
        servers = listOf(ServerSocket(2026, 5, ip), ServerSocket(2025, 5, ip))
        thread(isDaemon = true) { while (true) serveKind(servers[0].accept()) }
        thread(isDaemon = true) { while (true) servers[1].accept().let { s -> thread(isDaemon = true) { serveFrames(s) } } }
    }

    private fun serveKind(s: Socket) = s.use {
        val b = it.getInputStream().read()
        if (b >= 0) { kind = b; it.getOutputStream().write(ByteArray(kindReplySize).also { r -> r[0] = b.toByte() }) }
        while (kindReplySize < 16 && it.getInputStream().read() >= 0) { }
    }

    private fun serveFrames(s: Socket) = s.use {
        val inp = DataInputStream(it.getInputStream()); val out = it.getOutputStream()
        try {
            while (true) {
                val head = ByteArray(2).also { h -> inp.readFully(h) }
                val c0 = head[0].toInt() and 0xFF; val c1 = head[1].toInt() and 0xFF
                val size = when {
                    c0 == 0xE0 && c1 == 0xFE -> 13                                  // crypto step
                    evo && c0 !in listOf(0x72, 0x5F, 0xFF) && !(c0 == 0 && c1 == 0) -> c1
                    else -> 37
                }
                val frame = head + ByteArray(size - 2).also { b -> inp.readFully(b) }
                received += frame.joinToString("") { b -> "%02X".format(b) }
                val sum = frame.dropLast(1).sumOf { b -> b.toInt() }.toByte()
                if (size != 13 && sum != frame.last()) System.err.println("stand-in: bad checksum in ${received.last()}")
                Thread.sleep(replyDelay)
                val r = reply(frame, size)
                if (splitInit && size == 37 && (head[0].toInt() and 0xFF) in listOf(0x72, 0x5F, 0xFF, 0x00)) {
                    out.write(r, 0, 20); out.flush(); Thread.sleep(50); out.write(r, 20, 17)
                } else out.write(r)
                out.flush()
            }
        } catch (e: java.io.EOFException) { }
    }

    private fun reply(f: ByteArray, size: Int): ByteArray {
        val c0 = f[0].toInt() and 0xFF
        if (size == 13) return byteArrayOf(0xE2.toByte(), 0, 0)
        if (size != 37) return evoFrame(f)
        val r = ByteArray(37)
        val adr = ((f[2].toInt() and 0xFF) shl 8) or (f[3].toInt() and 0xFF)
        when (c0) {
            0x72, 0xFF -> {                                                      // first init
                r[0] = 0x72
                identBytes("serial").toByteArray().copyInto(r, 12)
                (ident["name"] ?: "").toByteArray(Charsets.US_ASCII).copyInto(r, 28)
            }
            0x5F -> {                                                            // second init
                r[0] = 0x5F; r[1] = 0x20
                (identBytes("type") + identBytes("version")).toByteArray().copyInto(r, 4)
                identBytes("id").toByteArray().copyInto(r, 8)
                identBytes("serial").toByteArray().copyInto(r, 17)
            }
            0x00 -> {                                                            // login with the PC password
                f.copyInto(r, 2, 2, 10)
                if (f.slice(10..11) == identBytes("pcpass")) {
                    r[0] = 0x10; read(memory, address(ident["clock"] ?: "0"), 6).copyInto(r, 10)
                } else r[0] = 0x70
            }
            else -> {
                r[0] = (c0 + 2).toByte(); r[1] = f[1]; r[2] = f[2]; r[3] = f[3]
                when (c0) {
                    0x60 -> write(memory, adr, f.slice(4..35))
                    0x30 -> write(memory, address(ident["clock"] ?: "0"), f.slice(4..9))
                }
                val data = if (c0 == 0xE0) read(events, adr * recordSize(), 32) else read(memory, adr, 32)
                if (c0 == 0x50 || c0 == 0x60 || c0 == 0xE0) data.copyInto(r, 4)
            }
        }
        r[36] = r.sum().toByte()
        return r
    }

    // [cmd][len][bankH][bankL][adrH][adrL][data...][sum]; the reply is data[0] + 7 bytes long
    private fun evoFrame(f: ByteArray): ByteArray {
        val c0 = f[0].toInt() and 0xFF
        val bank = ((f[2].toInt() and 0xFF) shl 8) or (f[3].toInt() and 0xFF)
        val adr = ((f[4].toInt() and 0xFF) shl 8) or (f[5].toInt() and 0xFF)
        // RAM (bank 8000) is read by block: address A is the block from RAM byte A * 64
        val at = (bank shl 16) + if (bank == 0x8000) adr * 64 else adr
        val data = f.sliceArray(6 until f.size - 1)
        if (c0 == 0x60) write(memory, at, data.toList())
        val n = if (data.isEmpty()) 0 else data[0].toInt() and 0xFF
        val body = if (c0 == 0xE0) read(events, adr * recordSize(), n) else read(memory, at, n)
        val r = byteArrayOf((c0 + 2).toByte(), (n + 7).toByte(), f[2], f[3], f[4], f[5]) + body + 0
        r[r.size - 1] = r.sum().toByte()
        return r
    }
}
