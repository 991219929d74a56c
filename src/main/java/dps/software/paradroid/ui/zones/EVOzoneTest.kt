/*
 * Shows a live grid of 192 alarm zones for an EVO panel, read over the shared tcp connection. When
 * the panel is online, onCreateView pauses MainActivity's keep-panel loop and reads the zone
 * definitions once. Those definitions mark which zones are in use and which area each belongs to.
 * A coroutine then polls open and tamper bits and recolours each zone's TextView, found by tag "1"
 * to "192". onDestroyView cancels that coroutine and restarts the activity loop.
 */
package dps.software.paradroid.ui.zones

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EVOzoneTest : Fragment() {

    /**
     * Holds the polling coroutine. It is set only when the panel was online at creation, so it may
     * still be null when onDestroyView runs.
     */
    var pollJob: Job? = null
    val TAG = "my"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myView = inflater.inflate(R.layout.evo_zone_on_test, container, false)

        // When offline, only a toast is shown and the zone grid keeps the colours from its layout.
        if (gg.panelOnline){
            (activity as MainActivity).stopKeepPanelLoop()
            (activity as MainActivity).ventilator.visibility = View.GONE
        }else{
            Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
            // No job is launched here, so pollJob stays null and the cancel in onDestroyView does
            // nothing.
            return myView
        }

        // The loop below reads this at a * 2 up to 382, so the four reads together must yield at
        // least 383 bytes.
        var zoneDefs: ByteArray = byteArrayOf()
        // area number of each of the 192 zones
        val zoneAreas = IntArray(192)
        // colmap is the zero-based zone index, and the TextView for that zone carries the tag
        // colmap + 1.
        var colmap = 0
        // Runs on the main thread, so the TextView updates inside it happen on the thread Android
        // requires for views.
        pollJob = GlobalScope.launch(Dispatchers.Main) {
            // The four blocks are appended in this order, and zone a's definition byte sits at
            // index a * 2.
            zoneDefs += tcp.sendAndGetEVO(addr2Bytes = 0x1F0, dataOrBackLena = ubyteArrayOf(0x60u))
            zoneDefs += tcp.sendAndGetEVO(addr2Bytes = 0x250, dataOrBackLena = ubyteArrayOf(0x60u))
            zoneDefs += tcp.sendAndGetEVO(addr2Bytes = 0x60b7, dataOrBackLena = ubyteArrayOf(0x60u))
            zoneDefs += tcp.sendAndGetEVO(addr2Bytes = 0x6117, dataOrBackLena = ubyteArrayOf(0x60u))

            for (a in 0..191) {
                val NameCell2Color = myView.findViewWithTag<TextView>((colmap + 1).toString())
                // upper nibble: zone type, lower nibble: area
                val value = ((zoneDefs[a * 2].toUByte().toInt() and 0xFF) and 240) shr 4
                // Zones with type 0 keep area 0, so the poll loop never changes their background.
                if (value != 0) {
                    zoneAreas[a] = (zoneDefs[a * 2].toUByte().toInt() and 0xFF) and 15
                    NameCell2Color.setTypeface(null, Typeface.BOLD)
                    NameCell2Color.setTextColor(Color.parseColor("#000000"))
                } else {
                    NameCell2Color.setTextColor(Color.parseColor("#EAEAEA"))
                }
                colmap += 1
            }
            // Cancelling pollJob makes delay throw CancellationException, which is an Exception,
            // so teardown also ends up in this catch and only logs.
            try {
                while (true) {
                    // A null socket does not end the loop; only a socket that exists and is closed
                    // does.
                    if (tcp.soc != null && tcp.soc!!.isClosed) {
                        break
                    }
                    colmap = 0
                    var addr = 1
                    // The first request uses addr 1 with bits at offset 28, and the second uses
                    // addr 9 at offset 5. Each covers 12 bytes, or 96 zones, so the two together
                    // cover all 192.
                    var inp = 28
                    for (a in 0..1) {
                        // buff must hold at least inp + 24 bytes, which is 52 for the first
                        // request and 29 for the second.
                        val buff = tcp.sendAndGetEVO(0x50, 0x8000, addr, ubyteArrayOf(0x34u))

                        // each byte holds 8 zones: open state at ii, tamper state at ii + 12
                        for (ii in inp..inp + 11) {
                            val openBits: Byte = buff[ii]
                            val tamperBits: Byte = buff[ii + 12]
                            var bit = 1
                            // bit walks 1, 2, 4 … 128. The byte's lowest bit is its lowest-numbered
                            // zone.
                            while (bit < 256) {
                                val NameCell2Change = myView.findViewWithTag<TextView>((colmap + 1).toString())

                                // toInt sign-extends the byte, but bit stays below 256, so the
                                // mask gives the same result as the unsigned value would. Example:
                                // colmap 9 lies in byte 29 of the first request, at bit 2.
                                val openBit: Int = openBits.toInt() and bit
                                val tamperBit: Int = tamperBits.toInt() and bit
                                // Tamper takes priority over open, and areas outside 1..8 leave
                                // the background as it was.
                                if (tamperBit != 0) {
                                    when (zoneAreas[colmap]) {
                                        1 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area1)
                                        2 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area2)
                                        3 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area3)
                                        4 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area4)
                                        5 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area5)
                                        6 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area6)
                                        7 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area7)
                                        8 -> NameCell2Change.setBackgroundResource(R.drawable.tamper_area8)
                                    }
                                } else {
                                    if (openBit != 0) {
                                        when (zoneAreas[colmap]) {
                                            1 -> NameCell2Change.setBackgroundResource(R.drawable.open_area1)
                                            2 -> NameCell2Change.setBackgroundResource(R.drawable.open_area2)
                                            3 -> NameCell2Change.setBackgroundResource(R.drawable.open_area3)
                                            4 -> NameCell2Change.setBackgroundResource(R.drawable.open_area4)
                                            5 -> NameCell2Change.setBackgroundResource(R.drawable.open_area5)
                                            6 -> NameCell2Change.setBackgroundResource(R.drawable.open_area6)
                                            7 -> NameCell2Change.setBackgroundResource(R.drawable.open_area7)
                                            8 -> NameCell2Change.setBackgroundResource(R.drawable.open_area8)
                                        }
                                    } else {
                                        when (zoneAreas[colmap]) {
                                            1 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area1)
                                            2 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area2)
                                            3 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area3)
                                            4 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area4)
                                            5 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area5)
                                            6 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area6)
                                            7 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area7)
                                            8 -> NameCell2Change.setBackgroundResource(R.drawable.normal_area8)
                                        }
                                    }
                                }
                                bit *= 2
                                colmap += 1
                            }
                        }
                        // Switches to the second block; the next outer pass resets addr and inp to
                        // the first block.
                        addr = 9
                        inp = 5
                        // Each request is followed by a 300 ms pause, so one full refresh of all
                        // zones takes at least 600 ms.
                        delay(300)
                    }
                }
            }catch (e:Exception){Log.i(TAG, "EVOzoneTest")}

        }
        return myView
    }

    /**
     * Runs whether or not onCreateView returned early, so startKeepPanelLoop is called in both
     * cases.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancellation takes effect at the coroutine's next suspension point, which at the latest
        // is the delay.
        pollJob?.cancel()
        Log.i(TAG, "pollJob.cancel()")
        (activity as MainActivity).startKeepPanelLoop()
    }


}
