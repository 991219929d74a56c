/*
 * Shows a grid of 96 zone cells and colors each one from panel data. When the panel is online, it
 * stops the activity's keep-panel loop and reads six blocks over tcp on a main-thread coroutine.
 * It then colors each cell by its zone byte and restarts the loop. When the panel is offline, the
 * layout is returned uncolored.
 */
package dps.software.paradroid.ui.zones

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NE96zoneMap : Fragment() {
    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.ne96_zones_map, container, false)
        if (gg.panelOnline) {
            val xMa = activity as MainActivity
            // The loop stays stopped until every cell has been colored, because startKeepPanelLoop
            // runs only at the end of the coroutine.
            xMa.stopKeepPanelLoop()

            // загрузка расскладки разделов
            var zoneParametersAddr = 0x01F0 // начальный адрес
            // Advances with i, so zone i is drawn in the TextView tagged i+1, from "1" to "96".
            var tagCounter = 0

            var zonesTypes = ByteArray(0)

            GlobalScope.launch(Dispatchers.Main) {
                // The reads at 0x01F0, +32, +64, +96, +128 and +160 are appended in order. Zone i
                // uses byte i*2, so the six replies together must supply at least 192 bytes.
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr)
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr + 32)
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr + 64)
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr + 96)
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr + 128)
                zonesTypes += tcp.sendAndGetSP(zoneParametersAddr + 160)

                for (i in 0..95) {
                    val tableSellToColoring = root.findViewWithTag<TextView>((tagCounter+1).toString())

                    // High nibble is the zone type. For byte 0x23, (0x23 and 0xF0) shr 4 = 2, so
                    // the zone is non-empty, and its area is 0x23 and 15 = 3, giving normal_area3.
                    val zoneType = (zonesTypes[i*2].toInt() and 0xFF and 240) shr 4
                    if (zoneType != 0) {  // если зона не пустая
                        tableSellToColoring.setTypeface(null, Typeface.BOLD)
                        tableSellToColoring.setTextColor(Color.parseColor("#000000"))
                        val area = zonesTypes[i*2].toInt() and 0xFF and 15
                        // Areas 0 or 9–15 match no branch, so the cell keeps its background but
                        // still gets bold black text.
                        when (area) {
                            1->tableSellToColoring.setBackgroundResource(R.drawable.normal_area1)
                            2->tableSellToColoring.setBackgroundResource(R.drawable.normal_area2)
                            3->tableSellToColoring.setBackgroundResource(R.drawable.normal_area3)
                            4->tableSellToColoring.setBackgroundResource(R.drawable.normal_area4)
                            5->tableSellToColoring.setBackgroundResource(R.drawable.normal_area5)
                            6->tableSellToColoring.setBackgroundResource(R.drawable.normal_area6)
                            7->tableSellToColoring.setBackgroundResource(R.drawable.normal_area7)
                            8->tableSellToColoring.setBackgroundResource(R.drawable.normal_area8)
                        }
                    } else { // если зона пустая
                        // Empty zones get light grey text and keep their layout background.
                        tableSellToColoring.setTextColor(Color.parseColor("#EAEAEA"))
                    }
                    tagCounter++
                }
                xMa.startKeepPanelLoop()
            }
        }
        return root
    }
}
