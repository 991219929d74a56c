/*
 * Shows an EVO panel's settings on screen. Once the view exists, a coroutine on the main thread
 * makes sure the panel is online, retrying once with panel type 4 if needed. It then reads blocks
 * from the panel one at a time through tcp.sendAndGetEVO and writes the decoded values into
 * TextViews and into fields of gg. Several reads share one backDataArray buffer, so each response
 * is decoded before the next request replaces it. MainActivity's keep-panel loop is paused for the
 * whole sequence, and gg.tcpIsBusy is cleared at the end on every path, including errors and
 * cancellation.
 */
package dps.software.paradroid.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.port2026
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A fragment that keeps no panel data of its own: every value read is either put straight into a
 * view or stored in gg for other screens.
 */
class HomeEVO : Fragment() {

    val TAG = "my"

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.evo_home, container, false)
    }

    /**
     * All panel reads start here and not in onCreateView, because every step writes into views
     * that only exist once the layout has been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws if the fragment is hosted by any other activity or by none, so this
        // screen only works inside MainActivity.
        val xMa = (activity as MainActivity)
        // The keep-alive loop is stopped so it does not issue requests while this screen reads the
        // panel. It is restarted when the online path ends or the view goes, and not when the
        // screen hides the fan and leaves for nav_start.
        xMa.stopKeepPanelLoop()
        // This runs on the main thread, and requireView() is called after each request. The
        // coroutine ends with the view, so the view still exists when each step resumes.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
            // Holds the latest response and is overwritten by each read, so values from one block
            // must be taken out before the next request.
            var backDataArray: ByteArray

            // The local copy only decides whether to show the toast or run the connect steps; the
            // later branch checks gg.panelOnline again.
            var panelOnline = gg.panelOnline
            if (!panelOnline) {
                // Tries the port with the stored panel type; a false result means no answer, and
                // only a toast is shown before the offline path below.
                panelOnline = port2026.setPort2026panelType(gg.espPanelType)
                if (!panelOnline) {
                    Toast.makeText(activity, "Connection Error. Check WiFi SSID.", Toast.LENGTH_LONG).show()
                } else {
                    // delay suspends the coroutine for 200 ms without blocking the main thread, so
                    // the UI stays responsive between connect steps.
                    delay(200)
                    xMa.connectPanelSPandEVO()
                    // If the first connect leaves gg.evoSpeedOK false, the port is set to type 4
                    // and the connect is run a second time. Only these two attempts are made.
                    if (!gg.evoSpeedOK) {
                        delay(200)
                        port2026.setPort2026panelType(4)
                        delay(200)
                        xMa.connectPanelSPandEVO()
                    }
                }
            }
            // The screen loads only if gg.panelOnline is true after the attempts above; otherwise
            // it hides the fan and goes back to nav_start.
            if (!gg.panelOnline) {
                xMa.ventilator.visibility = View.GONE
                gg.tcpIsBusy = false
                findNavController().navigate(R.id.nav_start)
                xMa.ventilator.visibility = View.GONE
                gg.tcpIsBusy = false
                return@launch
            } else {
                // These values come from gg as the connect steps left them; no request is made for
                // them here.
                requireView().findViewById<TextView>(R.id.value_PanelID_evo).text = gg.panelIDstring
                requireView().findViewById<TextView>(R.id.panel_type_evo).text = gg.strPanelName
                requireView().findViewById<TextView>(R.id.panelSN_evo).text = gg.panelSnStr
                requireView().findViewById<TextView>(R.id.pcpass_evo).text = gg.pcPassString
                // The panel type number is shown as plain decimal, for example 4 becomes "4".
                requireView().findViewById<TextView>(R.id.paneltype).text =
                        String.format("%d", gg.panelTypeFromInit)

                // The first read passes 0x0D along with address 3046. Bytes 0..2 and 10..12 of the
                // answer are then used for the two codes below.
                backDataArray = tcp.sendAndGetEVO(addr2Bytes = 3046, dataOrBackLena = ubyteArrayOf(0x0Du))
                // Each "A" in the string built from bytes 0..2 becomes "0" before it is stored in
                // gg and shown. The master code below gets the same treatment but is not kept in
                // gg.
                gg.neEvoInstallerStr = gg.stringFromHexArray(backDataArray.sliceArray(0..2)).replace("A", "0")
                requireView().findViewById<TextView>(R.id.installer_code_evo).text = gg.neEvoInstallerStr
                requireView().findViewById<TextView>(R.id.master_code_evo).text =
                        gg.stringFromHexArray(backDataArray.sliceArray(10..12)).replace("A", "0")
                requireView().findViewById<TextView>(R.id.panelTime_evo).text = gg.evoTimeStr


                // EOL

                backDataArray = tcp.sendAndGetEVO(addr2Bytes = 14808)
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -64 becomes
                // 192 and the bit tests below see the real bits.
                var tempInt1 = backDataArray[2].toInt() and 0xff

                // Bit 6 of byte 2 gives EOL: 0x40 gives "ON", and 0x80 on its own gives "OFF".
                gg.neEvoEOLstr = if ((tempInt1 and 0b01000000) > 0) "ON" else "OFF"
                requireView().findViewById<TextView>(R.id.eol_on_off_evo).text = gg.neEvoEOLstr

                // Autoarm time

                if ((tempInt1 and 0b10000000) > 0) {
                    // Bit 7 of the same byte 2 sets both the text and the gg.atzOn flag, so the
                    // two always agree after this read.
                    gg.neEvoATZstr = "ON"
                    gg.atzOn = true
                } else {
                    gg.neEvoATZstr = "OFF"
                    gg.atzOn = false
                }
                requireView().findViewById<TextView>(R.id.atz_on_off_evo).text = gg.neEvoATZstr
                // Dealer code


                tempInt1 = backDataArray[5].toInt() and 0xff
                // Bit 2 of byte 5 is stored in gg only; no view on this screen shows it.
                gg.neEvoDilerStr = if ((tempInt1 and 0b00000100) > 0) "ON" else "OFF"

                // Access

                tempInt1 = backDataArray[7].toInt() and 0xff
                // Bit 0 of byte 7 is likewise kept only in gg.
                gg.neEvoAccessStr = if ((tempInt1 and 0b00000001) > 0) "ON" else "OFF"

                //=================================TAMPPER===============================
                // Tamper setup
                //Bit 5 Bit 4
                //0     0     OFF
                //0     1     Trbl only
                //1     0     Trbl or Alarm
                //1     1     Allways Alarm
                tempInt1 = backDataArray[3].toInt() and 0xff //bit 4,5
                // Only bits 4 and 5 count. For example, byte 3 = 0x2F masks to 0b100000 and gives
                // "Trbl or Alarm".
                gg.neEvoTamperStr =
                        when (tempInt1 and 0b110000) {
                            0b010000 -> "Trbl only"
                            0b100000 -> "Trbl or Alarm"
                            0b110000 -> "Allways Alarm"
                            else -> "OFF"
                        }
                requireView().findViewById<TextView>(R.id.tamper_on_off_evo).text = gg.neEvoTamperStr
                //========================================================================

                var readAddres1 = 14955

                //Get current setup AREAS from panel
                var partitonsInt = backDataArray[0].toInt() and 0xff

                // Byte 0 is copied to gg before the area reads, because those reads overwrite
                // backDataArray. Bit n set means area n+1 is read.
                gg.partitonsInt = partitonsInt

                // Each area tests its own bit. With a mask of 0b00000101, areas 1 and 3 are read
                // and the other six show "Disabled".
                if ((partitonsInt and 0b00000001) == 0) {
                    requireView().findViewById<TextView>(R.id.area1_label_evo).text = "Disabled"
                } else {
                    // The name read passes 0x10, and the label uses bytes 0..15, 16 bytes decoded
                    // as UTF-8. sliceArray throws if the answer is shorter, and the finally block
                    // still runs.
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area1_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area1))
                    requireView().findViewById<TextView>(R.id.area1_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_1).setBackgroundResource(R.drawable.normal_area1)
                   }
                // The address steps by 107 even when an area is disabled, so area n is always read
                // at 14955 + 107 × (n − 1); area 3 is at 15169.
                readAddres1 += 107
                if ((partitonsInt and 0b00000010) == 0) {
                    requireView().findViewById<TextView>(R.id.area2_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area2_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area2))
                    requireView().findViewById<TextView>(R.id.area2_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_2).setBackgroundResource(R.drawable.normal_area2)
                  }
                readAddres1 += 107
                if ((partitonsInt and 0b00000100) == 0) {
                    requireView().findViewById<TextView>(R.id.area3_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area3_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area3))
                    requireView().findViewById<TextView>(R.id.area3_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_3).setBackgroundResource(R.drawable.normal_area3)
                    }
                readAddres1 += 107
                if ((partitonsInt and 0b00001000) == 0) {
                    requireView().findViewById<TextView>(R.id.area4_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area4_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area4))
                    requireView().findViewById<TextView>(R.id.area4_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_4).setBackgroundResource(R.drawable.normal_area4)
                  }
                readAddres1 += 107
                if ((partitonsInt and 0b00010000) == 0) {
                    requireView().findViewById<TextView>(R.id.area5_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area5_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area5))
                    requireView().findViewById<TextView>(R.id.area5_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_5).setBackgroundResource(R.drawable.normal_area5)
                    }
                readAddres1 += 107
                if ((partitonsInt and 0b00100000) == 0) {
                    requireView().findViewById<TextView>(R.id.area6_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area6_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area6))
                    requireView().findViewById<TextView>(R.id.area6_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_6).setBackgroundResource(R.drawable.normal_area6)
                   }
                readAddres1 += 107
                if ((partitonsInt and 0b01000000) == 0) {
                    requireView().findViewById<TextView>(R.id.area7_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area7_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area7))
                    requireView().findViewById<TextView>(R.id.area7_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_7).setBackgroundResource(R.drawable.normal_area7)

                   }
                readAddres1 += 107
                // The last mask bit, 0x80, is area 8, read at 14955 + 7 × 107 = 15704.
                if ((partitonsInt and 0b10000000) == 0) {
                    requireView().findViewById<TextView>(R.id.area8_label_evo).text = "Disabled"
                } else {
                    backDataArray = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x10u))
                    requireView().findViewById<TextView>(R.id.area8_label_evo).setTextColor(ContextCompat.getColor(context!!, R.color.my_area8))
                    requireView().findViewById<TextView>(R.id.area8_label_evo).text =
                            String(backDataArray.sliceArray(0..15), Charsets.UTF_8)
                    requireView().findViewById<TextView>(R.id.area_lb_8).setBackgroundResource(R.drawable.normal_area8)

                }
                //====================  UPDATE ARIA TIMERS =============================================
                readAddres1 = 14955 + 42

                // Timers start 42 past each area's base, so area 1 is read at 14997. They are read
                // for all eight areas whatever the mask says.
                var timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))

                // Byte 0 is shown as the exit time and byte 3 as the entry time, padded to three
                // digits, so 5 becomes "005" and a byte of -1 becomes "255".
                requireView().findViewById<TextView>(R.id.area1_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area1_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)
                // The same 107 step as for the names keeps area n's timers at 14997 + 107 × (n −
                // 1); area 2 is at 15104.
                readAddres1 += 107

                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area2_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area2_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)
                readAddres1 += 107
                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area3_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area3_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)
                readAddres1 += 107
                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area4_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area4_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)

                readAddres1 += 107
                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area5_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area5_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)

                readAddres1 += 107
                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area6_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area6_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)
                readAddres1 += 107

                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area7_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area7_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)
                readAddres1 += 107

                // Area 8's timers are read at 14997 + 749 = 15746. This is the last request before
                // the finally block runs.
                timersAra = tcp.sendAndGetEVO(addr2Bytes = readAddres1, dataOrBackLena = ubyteArrayOf(0x04u))
                requireView().findViewById<TextView>(R.id.area8_exit).text =
                        String.format("%03d", (timersAra[0].toInt()) and 0xff)
                requireView().findViewById<TextView>(R.id.area8_entry).text =
                        String.format("%03d", (timersAra[3]).toInt() and 0xff)

                //================== END UPDATE ARIA TIMERS ==================================================

            }
            // The busy flag is cleared once every request on this screen has finished or the view
            // has gone.
        } finally { if (xMa.ventilator.visibility == View.VISIBLE) xMa.startKeepPanelLoop(); gg.tcpIsBusy = false } }
    }
}
