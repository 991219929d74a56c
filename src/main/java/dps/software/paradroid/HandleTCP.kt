/*
 * Keeps one TCP connection to the host and port held in gg and exchanges fixed-format binary
 * request and reply packets over it. connectESP8266port2025 must succeed first, because it opens
 * the socket and creates the data streams that every send method uses. Each send method writes a
 * packet ending in a byte-sum checksum, then reads a reply of known length. sendAndGetEVO and
 * sendAndGetSP also check that the reply echoes the requested address, try up to four times and
 * set gg.panelOnline from the outcome. Blocking I/O runs on the IO dispatcher and is awaited, so
 * callers suspend until the exchange finishes. disconnectTCP closes everything, and a new connect
 * is then needed.
 */
package dps.software.paradroid

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class HandleTCP{
    val TAG: String = "my"
    /**
     * Rebuilt inside connect, so host or port changes made in gg after construction still take
     * effect.
     */
    private var socketAddress = InetSocketAddress(gg.remoteHost, gg.mainTCPport)
    var soc: Socket? = null
    private var dInp: DataInputStream? = null
    private var dOut: DataOutputStream? = null

    /**
     * True only after a successful connect; cleared at the start of every connect and by
     * disconnectTCP.
     */
    var flagSocketIsConnected: Boolean
    init {
        flagSocketIsConnected = false
        gg.transmissionError = false
    }

    /**
     * Discards bytes already waiting, so a late reply to an earlier request is not taken as the
     * answer to the next one. It reads only what available() reports, so it does not wait for more
     * data. dInp is dereferenced with !!, so connect must have succeeded first.
     */
    fun clearInputStream(){
        val available = dInp!!.available()
        if(available!=0) dInp!!.read(ByteArray(available),0,available)
    }

    /**
     * Opens a new socket on each call and returns the flag: true only if connect finished within
     * 2000 ms. On any exception the socket is closed and false is returned.
     */
    suspend fun connectESP8266port2025(): Boolean {
        flagSocketIsConnected = false
        soc = Socket()
        socketAddress = InetSocketAddress(gg.remoteHost, gg.mainTCPport)
        // The blocking connect runs on the IO dispatcher with a 2000 ms timeout, and so do reads.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                soc!!.connect(socketAddress, 2000)
                // Later blocking reads throw after 2000 ms without data, which ends the current
                // attempt in the send methods.
                soc!!.soTimeout = 2000
                if (soc!!.isConnected) {
                    dInp = DataInputStream(soc?.inputStream)
                    dOut = DataOutputStream(soc?.outputStream)
                    flagSocketIsConnected = true
                }
            } catch (e: java.lang.Exception) {
                Log.i(TAG, "TimeOut")
                e.printStackTrace()
                soc!!.close()
            }
            flagSocketIsConnected
        }.await()
    }

    /**
     * Builds [command][total length][zerroH][zerroL][adrH][adrL], the payload and a checksum.
     * dataOrBackLena is both the payload and, through its first byte, the expected reply size.
     * With the defaults the payload is {0x08}, so 8 bytes are sent and 0x08+7=15 bytes are
     * awaited.
     */
    suspend fun sendAndGetEVO(command: Int = 0x50, zerroData: Int = 0x00, addr2Bytes: Int,
                              dataOrBackLena: UByteArray = ubyteArrayOf(0x08u)): ByteArray {
        val backPackLena: Int = dataOrBackLena[0].toInt() + 0x07  //number of data we eksepting to el.{for ([addrH] [addrL] (POS 4,5) number = +7  for scan with el. =(0x08+7)=0x0F
        var getAra = ByteArray(backPackLena)
        val zerroH = (zerroData and 0xFF00).shr(8); val zerroL = zerroData and 0x00FF
        val adrH = (addr2Bytes and 0xFF00).shr(8); val adrL = addr2Bytes and 0x00FF
        val sendPackLena: Int = dataOrBackLena.size + 7  // for 7 Bytes myst be all packet send lena, like =0x0F for scan x08 el
        var sendAra = byteArrayOf(command.toByte(), sendPackLena.toByte(), zerroH.toByte(), zerroL.toByte(), adrH.toByte(), adrL.toByte()) + dataOrBackLena.map { it.toByte() }.toByteArray()
        // The byte sum is truncated to its low 8 bits, which makes the checksum the sum mod 256.
        sendAra += sendAra.sum().toByte()  //append checksum as last byte

        return GlobalScope.async(Dispatchers.IO) {
            // Up to 4 attempts. An exception or gg.itIsDisconnect stops retrying, and whatever
            // getAra holds is returned.
            for (i in 1..4) {
                try {
                    clearInputStream()
                    dOut?.write(sendAra)
                    dOut?.flush()
                    Log.i(TAG, "!--> " + gg.stringFromHexArray(sendAra))
                    dInp?.readFully(getAra, 0, backPackLena)
                    Log.i(TAG, "<--! " + gg.stringFromHexArray(getAra))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    break
                }
                if (gg.itIsDisconnect) break
                // Reply bytes 4 and 5 must echo adrH and adrL. Masking with 0xFF undoes sign
                // extension for bytes of 0x80 or more. A mismatch marks the panel offline and
                // retries after 100 ms, or 110 ms for command 0x60.
                if (0xFF and(getAra[4].toInt()) != adrH || 0xFF and(getAra[5].toInt()) != adrL) {
                    gg.panelOnline = false
                    Log.i(TAG, String.format("EVO send-get not compared: adrH=%X, adrL=%X", getAra[4], getAra[5]))
                    delay(100)
                    if(command == 0x60) { delay(10)}
                    continue
                }
                gg.panelOnline = true
                break
            }
            // Takes the data after the 6-byte header up to the reply's own length byte minus 2,
            // capped at the buffer end. Example: a 15-byte reply with byte 1 = 0x0F gives indices
            // 6..13, which is 8 bytes, and drops the checksum at index 14.
            getAra.sliceArray(6..minOf(getAra[1] - 2, getAra.size - 1))
        }.await()
    }
    /**
     * Request and reply are both a fixed 37 bytes: [command][zerroData][adrH][adrL], 32 data
     * bytes, and a checksum at index 36.
     */
    suspend fun sendAndGetSP(addr2Bytes: Int, command: Int = 0x50, dataAra32 : ByteArray = ByteArray(32), zerroData: Int = 0x00): ByteArray {
        var getAra = ByteArray(37)
        var sendAra = ByteArray(37)
        val adrH = (addr2Bytes and 0xFF00).shr(8); val adrL = addr2Bytes and 0x00FF
        sendAra[0] = command.toByte()
        sendAra[1] = zerroData.toByte()
        sendAra[2] = adrH.toByte()
        sendAra[3] = adrL.toByte()
        dataAra32.copyInto(sendAra, 4)  //data block starts after the 4 header bytes
        sendAra[36] = sendAra.sum().toByte()        //put checksum on last byte
        return GlobalScope.async(Dispatchers.IO) {
            for (i in 1..4) {
                try {
                    clearInputStream()
                    dOut?.write(sendAra)
                    dOut?.flush()
                    dInp?.readFully(getAra)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    break
                }
                if (gg.itIsDisconnect) break
                // A valid reply starts with command+2, for example 0x52 for the default 0x50, and
                // echoes the address in bytes 2 and 3. Any other reply marks the panel offline and
                // is retried at once, with no delay.
                if (0xFF and(getAra[0].toInt()) == command + 2 &&
                    0xFF and(getAra[2].toInt()) == adrH &&
                    0xFF and(getAra[3].toInt()) == adrL) {
                        gg.panelOnline = true
                    break }
                gg.panelOnline = false
                Log.i(TAG, String.format("SP send-get not compared: %d %d %d", getAra[0], getAra[2], getAra[3]))
            }
            // Returns the 32 data bytes, without the header and the checksum at index 36.
            getAra.sliceArray(4..35) //ara without [cmnd][ZERRO][ADRH][ADRL] , 1-st 4 bytes
        }.await()
    }
    /**
     * Sends a caller-built packet once, with no retry and no reply check. The checksum is written
     * into the caller's array at index 36, so the array must hold at least 37 bytes and is
     * changed. After an exception, positions that were not read stay zero.
     */
    suspend fun initPanels(sendAra : ByteArray): ByteArray {
        gg.itIsDisconnect = false  //clean flags of socket error
        var getAra = ByteArray(37)
        sendAra[36] = sendAra.sum().toByte()        //put checksum on last byte
        return GlobalScope.async(Dispatchers.IO) {
                try {
                    clearInputStream()
                    dOut?.write(sendAra)
                    dOut?.flush()
                    Log.i(TAG, "---> " + gg.stringFromHexArray(sendAra))
                    // The reply may arrive in several segments, so all 37 bytes are waited for.
                    dInp?.readFully(getAra, 0, 37)
                    Log.i(TAG, "<--- " + gg.stringFromHexArray(getAra))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            getAra
        }.await()
    }
    /**
     * Sends one of two fixed 13-byte packets, the second when gg.intPanelType is 63. It returns a
     * 256-byte buffer filled by a single read whose byte count is not reported, so unfilled
     * positions stay zero.
     */
    suspend fun insertCrypto(): ByteArray {
        gg.itIsDisconnect = false  //clean flags of socket error
        var evoEncryptAra = byteArrayOf(0xE0.toByte(), 0xFE.toByte(), 0x0D, 0x00, 0x1E, 0x93.toByte(), 0xB8.toByte(), 0x29, 0x8E.toByte(), 0xBF.toByte(), 0x00, 0xCA.toByte(), 0x04)
        if(gg.intPanelType == 63)
            evoEncryptAra =byteArrayOf(0xE0.toByte(), 0xFE.toByte(), 0x0D, 0x00, 0x59, 0x1A, 0xB7.toByte(), 0x13, 0x97.toByte(), 0xC5.toByte(), 0x00, 0x84.toByte(), 0x04)
        val getAra = ByteArray(256)
        return GlobalScope.async(Dispatchers.IO) {
            try {
                clearInputStream()
                dOut?.write(evoEncryptAra)
                dOut?.flush()
                dInp?.read(getAra, 0, 256)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            getAra
        }.await()
    }

    /**
     * The references are nulled, so connect must be called again before any further exchange.
     */
    fun disconnectTCP() {
        flagSocketIsConnected = false
        try {
            soc?.close()
            dInp?.close()
            dOut?.close()
            soc = null
            dInp = null
            dOut = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
