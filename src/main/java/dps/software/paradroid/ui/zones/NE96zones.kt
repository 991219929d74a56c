/*
 * Reads zone settings from the alarm panel over tcp in six blocks of 16 and fills a table with one
 * row per zone whose type is not zero. Each row shows the zone number, type name, ASCII label,
 * module type and serial, and an area number whose background depends on the zone's option byte.
 * The reads run in a coroutine tied to the view lifecycle, with the keep panel loop stopped before
 * they start and restarted in the finally block. Nothing is read when gg.panelOnline is false.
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
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.ModuleTypesArray
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NE96zones : Fragment() {
    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.evo_zones, container, false)

        if (gg.panelOnline){

            // stop keep panel loop
            val xMa = (activity as MainActivity)
            // The keep panel loop stays stopped for all 96 zone reads and is started again after
            // the last block or when the view goes.
            xMa.stopKeepPanelLoop()

            // Each block moves these by the size of its 16 zones: params by 32 (2 bytes each),
            // labels by 256 (16 bytes each) and serials by 80 (5 bytes each). For example, block k
            // = 2 reads params at 0x1F0 + 64 = 0x230.
            var zoneParamAdrr = 0x1F0
            var zoneAsciiAdrr = 0x430
            var zoneSerialAddr = 0x10
            // The first row is inserted at position 1 of the table. This counter only grows for
            // rows that are actually added, so even positions get a white background and the
            // colours alternate.
            var new_table_row_index = 1
            val layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT
            )
            // This counts every slot, skipped ones included, so a row keeps the number of its
            // slot. For example, block 1 slot 3 shows 020 even if earlier zones were disabled.
            var zone_nr_inc = 1
            // There are 16 names, indexed by the 4-bit type nibble, so any value from 0 to 15 has
            // an entry.
            val zoneTypeStrArra = arrayOf(
                "Disable","Entry delay 1","Entry delay 2","Follow","Instant","24 hr. buzzer","24 hr. burglary","24 hr. hold-up",
                "24 hr. gas","24 hr. heat","24 hr. water","24 hr. freeze","Delayed 24 hr. fire","Standard 24 hr. fire","Stay delay 1","Stay delay 2"
            )

            // The finally block restarts the keep panel loop whether the reads finish, throw or
            // are cancelled because the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                for (k in 0..5) {
                    val backDataArray = tcp.sendAndGetSP(zoneParamAdrr)
                    for (m in 0..15){
                        // Each zone has two parameter bytes. In the first, the high nibble is the
                        // type and the low nibble is the area. For example, 0x43 gives type 4,
                        // "Instant", in area 3.
                        val zoneType = (backDataArray[m * 2].toInt() and 0xFF and 0xF0  ) shr 4

                        // Type 0 ("Disable") adds no row and makes no label or serial reads, but
                        // the zone number still advances below.
                        if (zoneType != 0) {
                            // inflate a blank zone row
                            val newLayer = inflater.inflate(R.layout.blank_zones_add_row, container, false)
                            val newRow: TableLayout = newLayer.findViewById(R.id.new_zones_layout)
                            // zone number
                            newRow.findViewById<TextView>(R.id.zone_nr).text =  String.format("%03d", zone_nr_inc)
                            // zone type
                            newRow.findViewById<TextView>(R.id.zone_type).text = zoneTypeStrArra[zoneType]
                            // Each zone has 16 label bytes. The slice needs the reply to hold at
                            // least 16 bytes.
                            val addr = zoneAsciiAdrr + m * 16
                            val asciiArray = tcp.sendAndGetSP(addr)
                                newRow.findViewById<TextView>(R.id.zone_label).text =
                                    String(asciiArray.sliceArray(0..15), Charsets.US_ASCII)
                            // The serial is printed as four bytes in hex and the fifth in decimal.
                            // For example, 0A 01 02 03 07 shows as 0A010203:007.
                            val addrs = zoneSerialAddr + m*5
                            val snArray = tcp.sendAndGetSP(addrs)
                            val mTypes = ModuleTypesArray().modulesDict
                            // Map.getValue throws if the first serial byte is not a key, which
                            // ends the loop and goes to finally.
                            val listTypes = mTypes.getValue(snArray[0].toInt() and 0xFF)
                            newRow.findViewById<TextView>(R.id.zone_module_type).text = listTypes[0].toString()
                            newRow.findViewById<TextView>(R.id.zone_module_serial).text=String.format("%02X%02X%02X%02X:%03d",snArray[0],snArray[1],snArray[2],snArray[3],snArray[4])
                                val area =
                                    (((backDataArray[m * 2 + 0].toInt() and 0xFF) and 0x0F))
                                val zoneOption =
                                    (backDataArray[m * 2 +1])
                                newRow.findViewById<TextView>(R.id.zone_area).text =
                                    area.toString()

                            // An option byte of 2 picks the normal_area drawables and any other
                            // value picks open_area. An area of 0 or 9 to 15 keeps the default
                            // background.
                            if(zoneOption.toInt() and 0xFF == 2){
                                when (area) {
                                    1 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area1)
                                    2 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area2)
                                    3 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area3)
                                    4 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area4)
                                    5 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area5)
                                    6 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area6)
                                    7 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area7)
                                    8 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.normal_area8)
                                }

                            }
                            else {
                                when (area) {
                                    1 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area1)
                                    2 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area2)
                                    3 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area3)
                                    4 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area4)
                                    5 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area5)
                                    6 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area6)
                                    7 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area7)
                                    8 -> newRow.findViewById<TextView>(R.id.zone_area).setBackgroundResource(R.drawable.open_area8)
                                }
                            }

                            if (new_table_row_index % 2 == 0) newRow.setBackgroundColor(Color.WHITE)
                            // This runs after onCreateView has returned, so rows are added to the
                            // fragment's current view as each zone is read.
                            val newLay = view!!.findViewById<TableLayout>(R.id.parent_zones_lay)
                            newLay.addView(newRow, new_table_row_index, layoutParams)
                            new_table_row_index++
                        }
                        zone_nr_inc++
                    }
                    // Step to the next block of 16 zones.
                    zoneParamAdrr +=  32
                    zoneAsciiAdrr += 256
                    zoneSerialAddr += 80

                }

            } finally { xMa.startKeepPanelLoop() } }
        }
        // The root is returned at once, and the rows appear later as the coroutine reads them.
        return root
    }
}
