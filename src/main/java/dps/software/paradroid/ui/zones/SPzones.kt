/*
 * Shows and edits the settings of 32 zones on a panel over tcp. When the panel is online,
 * onViewCreated fetches two blocks into the fragment's buffers: 96 bytes holding three bytes per
 * zone (type, partition, option bits) and 512 bytes holding a 16-byte label per zone. The
 * MainActivity keep-panel loop is stopped before this transfer and started after it. The form
 * shows one zone at a time: picking a zone first runs saveData to copy the form back into the
 * buffers at the old zoneIndex, then showData loads the new zone and coloringZones redraws the
 * grid from the buffers. The save button writes both blocks back in overlapping 32-byte chunks,
 * skipping label chunks whose two zones both have type 0.
 */
package dps.software.paradroid.ui.zones

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SPzones : Fragment() {
    val TAG = "my"
    /**
     * Only inflates the layout; all wiring is done in onViewCreated, where requireView() already
     * returns this view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sp_zones, container, false)
    }

    /**
     * Three bytes per zone, zone n at offsets 3n..3n+2: type as a spinner position, partition
     * counted from 1, and an option bitmask. Offset n maps to panel address 1840 + n. Example:
     * zone index 5 uses bytes 15, 16 and 17.
     */
    var zonesDataBuffer = ByteArray(96)    // 0-95
    /**
     * Sixteen label bytes per zone, zone n at 16n..16n+15. Offset n maps to panel address 16 + n,
     * so each 32-byte transfer carries two labels.
     */
    var zonesLabelsBuffer = ByteArray(512) // 0-511
    /**
     * One display type per zone, 0..6, filled only by coloringZones.
     */
    var zonesTypeBuffer = IntArray(32)
    /**
     * Index 0..31 of the zone shown in the form. saveData writes to this zone and showData reads
     * from it, so it may change only between those two calls.
     */
    var zoneIndex = 0
    /**
     * Option bits of the shown zone: z_opt_1 is bit value 1 and z_opt_8 is 128. showData loads it
     * with sign extension, so a stored byte 0x87 becomes -121, but the tests against 1..128 still
     * see the same low eight bits.
     */
    var zoneOptionsInt = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws if the host activity is not MainActivity; its keep-panel loop is stopped
        // around each transfer.
        val xMa = (activity as MainActivity)
        if (gg.panelOnline) {
            // The load runs on the main thread in the view's lifecycle scope, so it is cancelled
            // along with the view. The finally block restarts the keep-panel loop even when a
            // request throws or the job is cancelled.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                xMa.stopKeepPanelLoop()

                var tempAra1: ByteArray
                // The requested addresses step by 24 and the replies land 24 bytes apart, so
                // buffer offset n holds address 1840 + n. If a reply is longer than 24 bytes, the
                // next read overwrites its tail.
                tempAra1 = tcp.sendAndGetSP(1840)
                tempAra1.copyInto(zonesDataBuffer, 0)

                tempAra1 = tcp.sendAndGetSP(1864)
                tempAra1.copyInto(zonesDataBuffer, 24)

                tempAra1 = tcp.sendAndGetSP(1888)
                tempAra1.copyInto(zonesDataBuffer, 48)

                tempAra1 = tcp.sendAndGetSP(1912)
                // Only this reply is cut to 24 bytes, so it ends exactly at offset 95. copyInto
                // throws if the source does not fit in the destination.
                tempAra1.sliceArray(0..23).copyInto(zonesDataBuffer, 72)

                // Addresses 16, 48, ..., 496 give 16 requests. Each reply lands at toAddr - 16,
                // from 0 through 480, and fills two 16-byte labels, so the last one ends at byte
                // 511.
                var toAddr = 16
                while (true) {
                    tcp.sendAndGetSP(toAddr).copyInto(zonesLabelsBuffer, toAddr - 16)
                    toAddr += 32
                    if (toAddr > 496) break
                }

                // first zone
                showData(requireView().findViewById<TextView>(R.id.zone_1))

                coloringZones()
                // coloringZones resets every background, so zone 1's selection circle is drawn again.
                requireView().findViewById<TextView>(R.id.zone_1).setBackgroundResource(R.drawable.empty_blue_circle)

                val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
                // showData turned the save button on. It is switched off again here because
                // nothing has been edited right after loading.
                zz.isEnabled = false
            } finally { xMa.startKeepPanelLoop() } }
        } else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()

        // These listeners are set even when the panel is offline; in that case they work on the
        // zero-filled buffers. Each one stores the form into the current zone before moving
        // zoneIndex; in the reverse order, the old zone's edits would be written into the newly
        // picked zone. The view zone_n maps to zoneIndex n - 1.
        requireView().findViewById<TextView>(R.id.zone_1).setOnClickListener() {
            saveData()
            zoneIndex = 0
            showData(requireView().findViewById<TextView>(R.id.zone_1))
        }
        requireView().findViewById<TextView>(R.id.zone_2).setOnClickListener() {
            saveData()
            zoneIndex = 1
            showData(requireView().findViewById<TextView>(R.id.zone_2))
        }
        requireView().findViewById<TextView>(R.id.zone_3).setOnClickListener() {
            saveData()
            zoneIndex = 2
            showData(requireView().findViewById<TextView>(R.id.zone_3))
        }
        requireView().findViewById<TextView>(R.id.zone_4).setOnClickListener() {
            saveData()
            zoneIndex = 3
            showData(requireView().findViewById<TextView>(R.id.zone_4))
        }
        requireView().findViewById<TextView>(R.id.zone_5).setOnClickListener() {
            saveData()
            zoneIndex = 4
            showData(requireView().findViewById<TextView>(R.id.zone_5))
        }
        requireView().findViewById<TextView>(R.id.zone_6).setOnClickListener() {
            saveData()
            zoneIndex = 5
            showData(requireView().findViewById<TextView>(R.id.zone_6))
        }
        requireView().findViewById<TextView>(R.id.zone_7).setOnClickListener() {
            saveData()
            zoneIndex = 6
            showData(requireView().findViewById<TextView>(R.id.zone_7))
        }
        requireView().findViewById<TextView>(R.id.zone_8).setOnClickListener() {
            saveData()
            zoneIndex = 7
            showData(requireView().findViewById<TextView>(R.id.zone_8))
        }
        requireView().findViewById<TextView>(R.id.zone_9).setOnClickListener() {
            saveData()
            zoneIndex = 8
            showData(requireView().findViewById<TextView>(R.id.zone_9))
        }
        requireView().findViewById<TextView>(R.id.zone_10).setOnClickListener() {
            saveData()
            zoneIndex = 9
            showData(requireView().findViewById<TextView>(R.id.zone_10))
        }
        requireView().findViewById<TextView>(R.id.zone_11).setOnClickListener() {
            saveData()
            zoneIndex = 10
            showData(requireView().findViewById<TextView>(R.id.zone_11))
        }
        requireView().findViewById<TextView>(R.id.zone_12).setOnClickListener() {
            saveData()
            zoneIndex = 11
            showData(requireView().findViewById<TextView>(R.id.zone_12))
        }
        requireView().findViewById<TextView>(R.id.zone_13).setOnClickListener() {
            saveData()
            zoneIndex = 12
            showData(requireView().findViewById<TextView>(R.id.zone_13))
        }
        requireView().findViewById<TextView>(R.id.zone_14).setOnClickListener() {
            saveData()
            zoneIndex = 13
            showData(requireView().findViewById<TextView>(R.id.zone_14))
        }
        requireView().findViewById<TextView>(R.id.zone_15).setOnClickListener() {
            saveData()
            zoneIndex = 14
            showData(requireView().findViewById<TextView>(R.id.zone_15))
        }
        requireView().findViewById<TextView>(R.id.zone_16).setOnClickListener() {
            saveData()
            zoneIndex = 15
            showData(requireView().findViewById<TextView>(R.id.zone_16))
        }
        requireView().findViewById<TextView>(R.id.zone_17).setOnClickListener() {
            saveData()
            zoneIndex = 16
            showData(requireView().findViewById<TextView>(R.id.zone_17))
        }
        requireView().findViewById<TextView>(R.id.zone_18).setOnClickListener() {
            saveData()
            zoneIndex = 17
            showData(requireView().findViewById<TextView>(R.id.zone_18))
        }
        requireView().findViewById<TextView>(R.id.zone_19).setOnClickListener() {
            saveData()
            zoneIndex = 18
            showData(requireView().findViewById<TextView>(R.id.zone_19))
        }
        requireView().findViewById<TextView>(R.id.zone_20).setOnClickListener() {
            saveData()
            zoneIndex = 19
            showData(requireView().findViewById<TextView>(R.id.zone_20))
        }
        requireView().findViewById<TextView>(R.id.zone_21).setOnClickListener() {
            saveData()
            zoneIndex = 20
            showData(requireView().findViewById<TextView>(R.id.zone_21))
        }
        requireView().findViewById<TextView>(R.id.zone_22).setOnClickListener() {
            saveData()
            zoneIndex = 21
            showData(requireView().findViewById<TextView>(R.id.zone_22))
        }
        requireView().findViewById<TextView>(R.id.zone_23).setOnClickListener() {
            saveData()
            zoneIndex = 22
            showData(requireView().findViewById<TextView>(R.id.zone_23))
        }
        requireView().findViewById<TextView>(R.id.zone_24).setOnClickListener() {
            saveData()
            zoneIndex = 23
            showData(requireView().findViewById<TextView>(R.id.zone_24))
        }
        requireView().findViewById<TextView>(R.id.zone_25).setOnClickListener() {
            saveData()
            zoneIndex = 24
            showData(requireView().findViewById<TextView>(R.id.zone_25))
        }
        requireView().findViewById<TextView>(R.id.zone_26).setOnClickListener() {
            saveData()
            zoneIndex = 25
            showData(requireView().findViewById<TextView>(R.id.zone_26))
        }
        requireView().findViewById<TextView>(R.id.zone_27).setOnClickListener() {
            saveData()
            zoneIndex = 26
            showData(requireView().findViewById<TextView>(R.id.zone_27))
        }
        requireView().findViewById<TextView>(R.id.zone_28).setOnClickListener() {
            saveData()
            zoneIndex = 27
            showData(requireView().findViewById<TextView>(R.id.zone_28))
        }
        requireView().findViewById<TextView>(R.id.zone_29).setOnClickListener() {
            saveData()
            zoneIndex = 28
            showData(requireView().findViewById<TextView>(R.id.zone_29))
        }
        requireView().findViewById<TextView>(R.id.zone_30).setOnClickListener() {
            saveData()
            zoneIndex = 29
            showData(requireView().findViewById<TextView>(R.id.zone_30))
        }
        requireView().findViewById<TextView>(R.id.zone_31).setOnClickListener() {
            saveData()
            zoneIndex = 30
            showData(requireView().findViewById<TextView>(R.id.zone_31))
        }
        requireView().findViewById<TextView>(R.id.zone_32).setOnClickListener() {
            saveData()
            zoneIndex = 31
            showData(requireView().findViewById<TextView>(R.id.zone_32))
        }
        // Each option cell toggles one bit. The background follows the state before the toggle: a
        // set bit gets the plain background because it is being cleared, and a clear bit gets the
        // border because it is being set. The change stays only in zoneOptionsInt until saveData
        // copies it into the buffer.
        requireView().findViewById<TextView>(R.id.z_opt_1).setOnClickListener() {
            val compareByteLocal = 1
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_1)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_1)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.z_opt_2).setOnClickListener() {
            val compareByteLocal = 2
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_2)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_2)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.z_opt_3).setOnClickListener() {
            val compareByteLocal = 4
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_3)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_3)
                    .setBackgroundResource(R.drawable.textview_border)
            // xor flips only this bit. Example: options 0x05 with bit value 4 become 0x01, and a
            // second click gives 0x05 again.
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.z_opt_4).setOnClickListener() {
            val compareByteLocal = 8
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_4)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_4)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.z_opt_5).setOnClickListener() {
            val compareByteLocal = 16
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_5)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_5)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.z_opt_6).setOnClickListener() {
            val compareByteLocal = 32
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_6)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_6)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.z_opt_7).setOnClickListener() {
            val compareByteLocal = 64
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_7)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_7)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.z_opt_8).setOnClickListener() {
            val compareByteLocal = 128
            if ((zoneOptionsInt and compareByteLocal) > 0) {
                requireView().findViewById<TextView>(R.id.z_opt_8)
                    .setBackgroundResource(R.color.my_white)
            } else
                requireView().findViewById<TextView>(R.id.z_opt_8)
                    .setBackgroundResource(R.drawable.textview_border)
            zoneOptionsInt = zoneOptionsInt xor compareByteLocal
            val zz = requireView().findViewById<Button>(R.id.bt_sp_save_zones)
            zz.isEnabled = true
        }

        // saveData runs first, so edits to the zone on screen are included. The writes run in
        // GlobalScope on the main thread, so they are not tied to the view's lifecycle and
        // continue after it is destroyed.
        requireView().findViewById<Button>(R.id.bt_sp_save_zones).setOnClickListener {
            saveData()
            GlobalScope.launch(Dispatchers.Main) {

                xMa.stopKeepPanelLoop()

                val addrToSave = 1840

                var tempAra1: ByteArray
                // Each write sends 32 bytes to 1840 plus the slice's start offset. The four chunks
                // start at offsets 0, 24, 48 and 64, so they overlap by 8 or 16 bytes, and the
                // shared bytes are rewritten with the same values.
                tempAra1 = zonesDataBuffer.sliceArray(0..31)
                // Every write in this handler passes 96 as the second argument and a 32-byte slice
                // as the payload.
                tcp.sendAndGetSP(addrToSave, 96, tempAra1)

                tempAra1 = zonesDataBuffer.sliceArray(24..55)
                tcp.sendAndGetSP(addrToSave + 24, 96, tempAra1)

                tempAra1 = zonesDataBuffer.sliceArray(48..79)
                tcp.sendAndGetSP(addrToSave + 48, 96, tempAra1)

                // last block is written from offset 64 so it covers the end of the buffer
                tempAra1 = zonesDataBuffer.sliceArray(64..95)
                tcp.sendAndGetSP(addrToSave + 72 - 8, 96, tempAra1)

                // toAddr, buffPos and key move together over 16 chunks of two labels each. key is
                // the first of the two zone indexes, so toAddr = 16 + buffPos = 16 + 16 * key.
                var toAddr = 16
                var key = 0
                var buffPos = 0
                while (true) {
                    // Types are never negative, so the sum is 0 only when both zones in the block
                    // have type byte 0; such a block is not written. Example: toAddr 48 is buffPos
                    // 32, key 2, zone indexes 2 and 3.
                    val checkZoneNotNull = zonesDataBuffer[key * 3] + zonesDataBuffer[key * 3 + 3]
                    if (checkZoneNotNull != 0) {
                        tempAra1 = zonesLabelsBuffer.sliceArray(buffPos..buffPos + 31)
                        tcp.sendAndGetSP(toAddr, 96, tempAra1)
                    }
                    buffPos += 32
                    toAddr += 32
                    key += 2
                    // The test follows the step, so 496 is the last address written, as in the
                    // load loop.
                    if (toAddr > 496) break
                }

                xMa.startKeepPanelLoop()
            }
        }
    }

    /**
     * Derives a display type for each zone from its three buffer bytes, then styles all 32 grid
     * cells: text highlight by panel type and background by display type. Every background is
     * replaced, including any selection circle, so callers must draw the circle after this call.
     */
    fun coloringZones() {
        var indexa = 0
        var zoneType: Int
        var zPartition: Int
        var zOption: Int
        run loop2@{
            var a = 0
            // a walks the zone starts 0, 3, ..., 93, which covers 32 zones, and indexa is the
            // matching zone index.
            while (a <= 93) {
                // Masking with 0xFF reads each byte as 0..255, so the comparison with 0x87 works
                // even though Byte is signed.
                zoneType = zonesDataBuffer[a].toInt() and 0xFF
                zPartition = zonesDataBuffer[a + 1].toInt() and 0xFF
                zOption = zonesDataBuffer[a + 2].toInt() and 0xFF
                if (zoneType == 0x00) {
                    zonesTypeBuffer[indexa] = 0
                } else {
                    // An option byte of exactly 0x87 picks types 1..3, and any other value picks
                    // 4..6, for partition 1, 2 or 3. Example: partition 2 with option 0x03 gives
                    // type 5. A partition outside 1..3 sets nothing, so the entry keeps the value
                    // from an earlier call, or 0 on the first call.
                    if (zOption == 0x87) {
                        when (zPartition) {
                            1 -> {
                                zonesTypeBuffer[indexa] = 1
                            }
                            2 -> {
                                zonesTypeBuffer[indexa] = 2
                            }
                            3 -> {
                                zonesTypeBuffer[indexa] = 3
                            }
                        }
                    } else {
                        when (zPartition) {
                            1 -> {
                                zonesTypeBuffer[indexa] = 4
                            }
                            2 -> {
                                zonesTypeBuffer[indexa] = 5
                            }
                            3 -> {
                                zonesTypeBuffer[indexa] = 6
                            }
                        }
                    }
                } //else option
                indexa++
                a += 3
            }
        }
        for (i in 0..31) {
            // Cells sit in four rows of eight. i picks the row, and i minus the row's start picks
            // the child. Example: i = 19 falls in the third row, child 3. The first row's lookup
            // is the default for i below 8.
            var zz = requireView().findViewById<TableRow>(R.id.parent_table_zones_0_8).getVirtualChildAt(i)
            if (8 <= i && 15 >= i) {
                zz = requireView().findViewById<TableRow>(R.id.parent_table_zones_8_16).getVirtualChildAt(i-8)
            } else if (16 <= i && 23 >= i) {
                zz = requireView().findViewById<TableRow>(R.id.parent_table_zones_17_24).getVirtualChildAt(i-16)
            } else if (24 <= i && 31 >= i) {
                zz = requireView().findViewById<TableRow>(R.id.parent_table_zones_25_32).getVirtualChildAt(i-24)
            }
            // Highlighting only adds bold text and a color; cells outside the ranges are not reset
            // here. Panel types not listed in the when block get no highlight.
            if (zz is TextView) {
                val allowColorForMainRanges = "#0E9B00"
                val allowColorForAtzRanges = "#001BB0"
                when (gg.intPanelType) {
                    // In every case the main range starts at 0 and the second range, drawn only
                    // when gg.atzOn is set, starts right after it with the same length. For type 1
                    // both ranges are nine cells: 0..8 and 9..17.
                    1 -> {
                        if (i in 0..8) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (9 <= i && 17 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    2 -> {
                        if (i in 0..3) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (4 <= i && 7 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    16 -> {
                        if (i in 0..4) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (5 <= i && 9 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    27 -> {
                        if (i in 0..4) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (5 <= i && 9 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    12 -> {
                        if (i in 0..15) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (16 <= i && 31 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    13 -> {
                        if (i in 0..7) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (8 <= i && 15 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                    15 -> {
                        if (i in 0..1) {
                            zz.setTypeface(null, Typeface.BOLD)
                            zz.setTextColor(Color.parseColor(allowColorForMainRanges))
                        }
                        if (gg.atzOn) {
                            if (2 <= i && 3 >= i) {
                                zz.setTypeface(null, Typeface.BOLD)
                                zz.setTextColor(Color.parseColor(allowColorForAtzRanges))
                            }
                        }
                    }
                }
            }
            // Type 0 clears the background with resource 0, and types 1..6 each pick one drawable.
            // Any other value leaves the background unchanged.
            when (zonesTypeBuffer[i]) {
                0 -> zz.setBackgroundResource(0)
                1 -> zz.setBackgroundResource(R.drawable.type1_area1_default)
                2 -> zz.setBackgroundResource(R.drawable.type2_area2_default)
                3 -> zz.setBackgroundResource(R.drawable.type3_area12_default)
                4 -> zz.setBackgroundResource(R.drawable.type4_area1_not_default)
                5 -> zz.setBackgroundResource(R.drawable.type5_area2_not_default)
                6 -> zz.setBackgroundResource(R.drawable.type6_area12_not_default)
            }
        }
    }
    /**
     * Copies the form into both buffers at zoneIndex. It must run before zoneIndex changes and
     * before the buffers are written to the panel.
     */
    fun saveData() {
        var tempa = requireView().findViewById<Spinner>(R.id.zone_type_spiner).selectedItemPosition
        zonesDataBuffer[(zoneIndex * 3) + 0] = tempa.toByte()
        tempa = requireView().findViewById<Spinner>(R.id.partition_spiner).selectedItemPosition
        // The partition spinner counts from 0 and the stored partition counts from 1, the reverse
        // of the -1 in showData. Example: spinner position 2 stores 3.
        val tempa1 = tempa + 1
        zonesDataBuffer[(zoneIndex * 3) + 1] = tempa1.toByte()
        // toByte keeps the low eight bits, so a sign-extended value loaded by showData is stored
        // back unchanged.
        zonesDataBuffer[(zoneIndex * 3) + 2] = zoneOptionsInt.toByte()
        // each label takes 16 bytes, padded with spaces
        val fromByteBuffer = zoneIndex*16
        // The test a++ > 14 runs after each write, so offsets 0..15 are set: exactly one label,
        // with the next zone's label left untouched.
        var a = 0
        while (true) {
            zonesLabelsBuffer[a+fromByteBuffer] = 32
            if (a++ > 14) break
        }
        val strFromField = requireView().findViewById<EditText>(R.id.sp_zone_label).text.toString()
        // Up to the first 16 UTF-8 bytes overwrite the spaces. A shorter label keeps trailing
        // spaces, and a multi-byte character that crosses byte 16 is cut partway.
        val myByteArray = strFromField.toByteArray(charset = Charsets.UTF_8)
        myByteArray.copyInto(zonesLabelsBuffer, fromByteBuffer, 0, minOf(myByteArray.size, 16))
    }
    /**
     * Loads the zone at zoneIndex from the buffers into the form and redraws the grid with zoneNr
     * circled. It also enables the save button, so just picking a zone allows saving.
     */
    fun showData(zoneNr: TextView) {
        requireView().findViewById<Button>(R.id.bt_sp_save_zones).isEnabled = true
        requireView().findViewById<TextView>(R.id.sp_zone_number).text = (zoneIndex + 1).toString()
        requireView().findViewById<Spinner>(R.id.zone_type_spiner).setSelection(zonesDataBuffer[(zoneIndex * 3) + 0].toInt())
        // A stored partition of 1..3 becomes spinner position 0..2.
        requireView().findViewById<Spinner>(R.id.partition_spiner).setSelection(zonesDataBuffer[(zoneIndex * 3) + 1].toInt()-1)

        zoneOptionsInt = zonesDataBuffer[(zoneIndex * 3) + 2].toInt()
        gg.coloringOptions(zoneOptionsInt, requireView().findViewById<LinearLayout>(R.id.option_layout_zones))

        // The label is decoded from all 16 bytes, so padding spaces written by saveData appear in
        // the field. The cursor is then moved to the end of the text.
        requireView().findViewById<EditText>(R.id.sp_zone_label).setText(zonesLabelsBuffer.sliceArray(zoneIndex*16..(zoneIndex*16)+15).toString(charset = Charsets.UTF_8))
        requireView().findViewById<EditText>(R.id.sp_zone_label).setSelection(requireView().findViewById<EditText>(R.id.sp_zone_label).text.length)
        coloringZones()
        zoneNr.setBackgroundResource(R.drawable.empty_blue_circle)
    }
    /**
     * Sets tcpIsBusy on gg to false whenever the view goes away, including while a save started in
     * GlobalScope may still be sending.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        gg.tcpIsBusy = false
    }
}
