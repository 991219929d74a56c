/*
 * Sends one panel-type byte to the messenger TCP port and reads a 16-byte reply, then closes that
 * connection. The socket and its streams are kept in shared fields that setPort2026panelType opens
 * and disconnect2026 closes and clears. After the exchange, tcp.connectESP8266port2025 is called
 * when tcp.flagSocketIsConnected is false.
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

class Port2026 {

    private var soc: Socket? = null
    private var dInp: DataInputStream? = null
    private var dOut: DataOutputStream? = null
    /**
     * Rebuilt on each call, so changes to gg.remoteHost or gg.messengerTCPport are picked up.
     */
    private var socketAddress = InetSocketAddress(gg.remoteHost, gg.messengerTCPport)

    suspend fun setPort2026panelType(typenr: Int): Boolean {
        var connectionEstablished = false
        // The IO coroutine is awaited, so the caller suspends until connect, exchange and close
        // finish, and only then reads connectionEstablished.
        GlobalScope.async(Dispatchers.IO) {
            try {
                soc = Socket()
                socketAddress = InetSocketAddress(gg.remoteHost, gg.messengerTCPport)
                soc!!.connect(socketAddress, 2000)
                soc!!.soTimeout = 2000
                if (soc!!.isConnected) {
                    val inpArray = ByteArray(16)
                    dInp = DataInputStream(soc!!.getInputStream())
                    dOut = DataOutputStream(soc!!.getOutputStream())

                    delay(200)
                    try{
                        // write(Int) sends only the low 8 bits of typenr, so 0x1A3 goes out as
                        // 0xA3.
                        dOut?.write(typenr)//send type info
                        dOut?.flush()
                        // Waits for all 16 bytes, at most 2000 ms as for the connect.
                        dInp?.readFully(inpArray)//receive

                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                    }

                    Log.i(TAG, String.format("2026 port return %X", inpArray[0].toInt()))

                    // Set whenever the connect succeeded, even if the write or the read above
                    // failed.
                    connectionEstablished = true

                    disconnect2026()


                    if (!tcp.flagSocketIsConnected) {
                        tcp.connectESP8266port2025()
                    }


                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.i(TAG, "Connection Timeout")
                soc!!.close()
            }
        }.await()
        return connectionEstablished
    } //end of setPort2026panelType()


    private fun disconnect2026() {
        try {
            soc?.close()
            if (dInp != null) dInp?.close()
            if (dOut != null) dOut?.close()
            soc = null
            dInp = null
            dOut = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


}
