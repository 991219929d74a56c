/*
 * Reads the panel's zone settings and lists each configured zone as a row under the fragment's
 * zones table. Once the view is inflated, a coroutine tied to the view lifecycle reads four zone
 * tables. For each zone with a non-zero definition, it also reads a 16-byte label and a 5-byte
 * module serial from two more address ranges. The three address cursors move in step from table to
 * table. Panel status polling is stopped before the reads and restarted when they end. If the
 * panel is offline, only a toast is shown and the empty layout is returned.
 */
package dps.software.paradroid.ui.zones

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.ModuleTypesArray

import kotlin.text.Charsets

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EVOzones : Fragment() {

    val TAG: String = "my"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // This is returned at once, and the coroutine later adds rows to its parent_zones_lay
        // through requireView().
        val root = inflater.inflate(R.layout.evo_zones, container, false)


        // When the panel is offline, no polling is stopped and no reads are started.
        if(gg.panelOnline) {

            // stop checking the panel status while reading zones

            val xMa = activity as MainActivity
            // The matching startKeepPanelLoop call runs after all four tables have been read, at
            // the end of the coroutine, or when the view goes.
            xMa.stopKeepPanelLoop()


            // These are the start addresses for table 0: the zone bytes, the labels and the
            // serials. After each table, the when block at the end of the loop moves them on.
            var EEprAddr: Int = 0x1F0
            var AsciiAddr: Int = 0x430
            var serialAddr: Int = 0x10

            // This counts the rows actually added, starting at 1. It is both the insert index in
            // parent_zones_lay and the input to the row striping, so skipped zones leave no gap in
            // either.
            var rowToInsert = 1
            var entry: Int
            var entry2: Int
            var temp: Int
            var temp2: Int

            //Then we define the layout of each row
            var lp:TableRow.LayoutParams;
            lp = TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT
            )


            // Advances for every slot, even empty ones, so the number shown always matches the
            // slot: tables 0 to 3 give 1–48, 49–96, 97–144 and 145–192.
            var zoneNumber = 1
            var allBackResultArray: ByteArray

            // The rows are built and added to the views inside this coroutine, so it runs on the
            // Main dispatcher, and it ends with the view.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {


                // Each pass reads one 48-zone table. Each read suspends inside the Main-dispatcher
                // coroutine.
                for (prt in 0..3) { //for each zone table

                    // This requests 0x60 (96) bytes, two per zone for the 48 zones indexed below:
                    // the first byte holds definition and area, the second the option.
                    allBackResultArray = tcp.sendAndGetEVO(
                        0, 0, EEprAddr,
                        ubyteArrayOf(0x60u)
                    )

                    for (num in 0..47) {

                        // zone definition is the high nibble of the 1st byte
                        entry = 0xff and allBackResultArray[num * 2].toInt()
                        // For example, byte 0x31 masks to 0x30 and shifts to definition 3. Its low
                        // nibble, 1, is taken as the area further down.
                        entry = entry and 0xF0
                        entry = entry shr 4

                        // A definition of 0 adds no row, but zoneNumber still advances below.
                        if (entry != 0) {
                            // A fresh row view is inflated for each defined zone, so no row view
                            // is reused between zones.
                            val newRowLayout = inflater.inflate(R.layout.blank_zones_add_row, container, false)

                            val zon = newRowLayout.findViewById<TableLayout>(R.id.new_zones_layout)

                            val zon_nr = zon.findViewById<TextView>(R.id.zone_nr)
                            // The number is padded to three digits, so zone 7 shows as 007 and
                            // zone 192 as 192.
                            zon_nr.text = String.format("%03d", zoneNumber)

                            val zone_type = zon.findViewById<TextView>(R.id.zone_type)
                            // The definition nibble indexes the zone type names directly, so
                            // values 1 to 15 can be looked up here.
                            zone_type.text = gg.zoneTypeStrArra[entry]

                            // Each zone has a 16-byte label slot. For example, zone slot 2 of
                            // table 0 reads from 0x430 + 0x20 = 0x450.
                            val keypadAsciiArray = tcp.sendAndGetEVO(
                                0, 0,
                                AsciiAddr + (num * 0x10), ubyteArrayOf(0x10u)
                            )
                            // All 16 returned bytes are decoded as ASCII and shown as they are.
                            val keypadString = String(keypadAsciiArray, Charsets.US_ASCII)

                            val zone_labelt = zon.findViewById<TextView>(R.id.zone_label)
                            zone_labelt.text = keypadString


                            // Each zone has a 5-byte serial slot. For example, slot 2 of table 0
                            // reads from 0x10 + 0x0A = 0x1A.
                            val snArray = tcp.sendAndGetEVO(
                                0, 0,
                                serialAddr + (num * 0x05), ubyteArrayOf(0x05u)
                            )

                            ModuleTypesArray().modulesDict
                            entry2 = 0xff and snArray[0].toInt()

                            val zone_module_serial = zon.findViewById<TextView>(R.id.zone_module_serial)
                            // The first four bytes are printed as hex and the fifth as an unsigned
                            // decimal, so 0A 1B 2C 3D C8 shows as 0A1B2C3D:200.
                            zone_module_serial.text = String.format("%02X%02X%02X%02X:%03d", snArray[0], snArray[1], snArray[2], snArray[3], snArray[4].toInt() and 0xff)


                            //get the area from the low nibble of the 1st byte and the zone option from the 2nd byte
                            temp = 0xff and allBackResultArray[num * 2].toInt()
                            temp2 = 0xff and allBackResultArray[num * 2 + 1].toInt()

                            // Only the low nibble is kept as the area, so this value ranges from 0
                            // to 15.
                            temp = temp and 0x0F

                            val zone_area = zon.findViewById<TextView>(R.id.zone_area)
                            zone_area.text = temp.toString()


                            // Only areas 1 to 8 get a coloured background. Area 0 or 9 to 15 keeps
                            // the layout's default but still shows its number.
                            when (temp) {
                                1 -> {
                                    // An option byte of exactly 0x0A picks the normal drawable,
                                    // and any other value picks the open one. For example, bytes
                                    // 0x31, 0x0A give normal_area1.
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area1)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area1)
                                    }
                                }
                                2 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area2)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area2)
                                    }
                                }

                                3 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area3)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area3)
                                    }
                                }
                                4-> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area4)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area4)
                                    }
                                }
                                5 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area5)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area5)
                                    }
                                }
                                6 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area6)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area6)
                                    }
                                }
                                7 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area7)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area7)
                                    }
                                }
                                8 -> {
                                    if(temp2 == 0x0A) {
                                        zone_area.setBackgroundResource(R.drawable.normal_area8)
                                    } else {
                                        zone_area.setBackgroundResource(R.drawable.open_area8)
                                    }
                                }
                            }


                            // Even row indexes are painted white, and odd ones keep the row
                            // layout's own background, which gives alternating stripes.
                            if (rowToInsert % 2 == 0) {
                                val white = Color.parseColor("#FFFFFF")
                                zon.setBackgroundColor(white);
                            }

                            // requireView() is reached only while the view exists, because the
                            // coroutine is cancelled with the view lifecycle.
                            val zon_users_lay = requireView().findViewById<TableLayout>(R.id.parent_zones_lay)
                            zon_users_lay.addView(zon, rowToInsert, lp);
                            rowToInsert++

                        }
                        zoneNumber++
                    }

                    // The cursors are moved for the next table. Table 3 needs no branch, since the
                    // loop ends after it.
                    when (prt) {
                        0 -> {
                            // This follows table 0 directly: 0x1F0 + 0x60 = 0x250. Labels move on
                            // by 48 × 0x10 = 0x300 to 0x730, and serials move on by 48 × 5 = 0xF0
                            // to 0x100.
                            EEprAddr = 0x250  // table start address
                            AsciiAddr += 0x300
                            serialAddr += 0xF0
                        }

                        1 -> {
                            // Tables 2 and 3 use a second address block, and serials start again
                            // at 0x10.
                            EEprAddr = 0x60B7  // table start address
                            AsciiAddr = 0x62F7
                            serialAddr = 0x10
                        }

                        2 ->{
                            // This follows table 2 directly: 0x60B7 + 0x60 = 0x6117. Labels move
                            // to 0x65F7 and serials to 0x100, the same steps as after table 0.
                            EEprAddr = 0x6117
                            AsciiAddr += 0x300
                            serialAddr += 0xF0
                        }
                    }

                }

                // run the panel status checking
            } finally { xMa.startKeepPanelLoop() } }

        } else {
            Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
        }



        return root
    }


    /**
     * When the view goes, gg.tcpIsBusy is cleared, whether or not the zone reads had finished.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        gg.tcpIsBusy = false
    }

}
