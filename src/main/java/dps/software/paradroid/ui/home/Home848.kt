/*
 * Fills a read-only summary screen for an NE96 panel. When the view is created, it pauses the
 * activity's keep-panel loop and makes sure the panel is online. It then reads panel memory blocks
 * one after another through tcp.sendAndGetSP and writes the decoded fields into TextViews. If the
 * panel stays offline, it navigates to the start destination instead. All of this runs in one
 * coroutine on the main dispatcher, scoped to the view. Its finally block clears gg.tcpIsBusy and
 * restarts the keep-panel loop only when the activity's ventilator view is still visible.
 */
package dps.software.paradroid.ui.home

import android.annotation.SuppressLint
import android.graphics.Typeface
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
 * Nothing read from the panel is cached in the fragment; every field is fetched again each time
 * the view is created.
 */
class Home848 : Fragment() {
    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.ne96_home, container, false)
    }

    /**
     * The suppression covers the literal strings such as "ON", "OFF" and "Disabled" passed to
     * setText below.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The cast throws if another activity hosts this fragment, which needs MainActivity for
        // the keep-panel loop, the connect call and the ventilator view.
        val xMa = activity as MainActivity
        // The keep-panel loop is stopped before this screen makes its own reads. It is started
        // again at the end, after every read has finished, or when the view goes; the offline
        // exit hides the fan and leaves it stopped.
        xMa.stopKeepPanelLoop()

        // The reads are tied to the view's lifecycle, so they stop when the view goes and no
        // step resumes on a destroyed view or a detached fragment.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
            // Both addresses advance by 64 per area whether or not that area is enabled, so area n
            // always maps to its base plus (n-1)*64.
            var memAddr : Int
            var readAddr : Int

            // When gg.panelOnline is already true, no connect is tried and the reads start at
            // once.
            if (!gg.panelOnline) {  // connect PC2026 port
                // On failure only a toast is shown and the connect call is skipped, so the check
                // below decides from whatever gg.panelOnline holds then.
                val ok = port2026.setPort2026panelType(gg.espPanelType)
                if (!ok) {
                    Toast.makeText(activity,
                        "Connection Error. Check WiFi SSID.",
                        Toast.LENGTH_LONG).show()
                }
                else {
                    // delay suspends the coroutine rather than blocking the main thread, so the UI
                    // keeps drawing during the 200 ms before connectPanelSPandEVO.
                    delay(200)
                    xMa.connectPanelSPandEVO()
                }
            }

            // This second check catches both a failed port setup and a connect attempt that left
            // the panel offline.
            if (!gg.panelOnline) { // return to connect page
                xMa.ventilator.visibility = View.GONE
                gg.tcpIsBusy = false
                // Navigating away destroys this view and cancels the scope; the finally block
                // still runs, and with the ventilator GONE it does not restart the keep-panel
                // loop.
                findNavController().navigate(R.id.nav_start)
                xMa.ventilator.visibility = View.GONE
                gg.tcpIsBusy = false
                // return@launch leaves only the coroutine, so the finally block still runs.
                return@launch
            }

            // These identity fields are shown from gg as they stand; no panel read is made for
            // them here.
            requireView().findViewById<TextView>(R.id.panelSN_ne).text = gg.panelSnStr
            requireView().findViewById<TextView>(R.id.value_PanelID_ne).text = gg.panelIDstring
            requireView().findViewById<TextView>(R.id.pcpass_ne).text = gg.pcPassString
            // %x prints each version part in hex, so parts 1 and 0x12 show as "NE96 v1.12".
            requireView().findViewById<TextView>(R.id.panel_type_ne).text =
                String.format("NE96 v%x.%x", gg.panelVersion0, gg.panelVersion1)

            requireView().findViewById<TextView>(R.id.paneltype).text =
                String.format("%d", gg.panelTypeFromInit)

            // Bytes 0..2 hold the installer code and bytes 10..12 hold the master code.
            var inpArray: ByteArray = tcp.sendAndGetSP(3046)
            // Three bytes from offset 0 are converted with gg.stringFromHexArray, and every "A" in
            // the resulting text is shown as "0".
            requireView().findViewById<TextView>(R.id.installer_code_ne96).text = gg.stringFromHexArray(inpArray.sliceArray(0..2)).replace("A", "0")
            // The master code uses the same three-byte width and the same "A" to "0" rule, taken
            // from offset 10 of the same block.
            requireView().findViewById<TextView>(R.id.master_code_ne96).text = gg.stringFromHexArray(inpArray.sliceArray(10..12)).replace("A", "0")

            inpArray = tcp.sendAndGetSP(15056)  // eol atz
            // Masking with 0xff makes the byte read 0..255 instead of a negative number. Bit 0x40
            // drives EOL and bit 0x80 drives ATZ, so 0xC0 shows both ON and 0x40 shows EOL ON and
            // ATZ OFF.
            var tempInt = inpArray[2].toInt() and 0xff
            requireView().findViewById<TextView>(R.id.eol_on_off_ne).text = if ( tempInt and 0x40 > 0 ) "ON" else "OFF"
            requireView().findViewById<TextView>(R.id.atz_on_off_ne).text = if ( tempInt and 0x80 > 0 ) "ON" else "OFF"
            // tamper
            tempInt = inpArray[3].toInt() and 0xff
            val tamper = requireView().findViewById<TextView>(R.id.tamper_on_off_ne)
            // Only bits 0x30 of byte 3 count. For example, 0x25 and 0x30 gives 0x20, which shows
            // "Trbl or Alarm", while 0x0F gives 0 and falls to the else branch.
            when ( tempInt and 0x30 )
            {
                0x10 ->  tamper.text = "Trbl only"
                0x20 ->  tamper.text = "Trbl or Alarm"
                0x30 ->  tamper.text = "Allways Alarm"
                else ->
                {
                    tamper.text = "OFF"
                    // Only the OFF state is made bold here; the other states keep the typeface the
                    // layout gives them.
                    tamper.setTypeface(null, Typeface.BOLD)
                }
            }
            //  ------------------------------- areas
            val partitionOptions = inpArray[0].toInt() and 0xff
            // area names start here, one block of 64 bytes per area
            memAddr = 15166
            // area1
            if ( (partitionOptions and 1) == 0 ) requireView().findViewById<TextView>(R.id.area1_label_ne).text = "Disabled"
            else {
                // inpArray is overwritten here, which is why partitionOptions was first copied
                // from byte 0 of the 15056 block. Bit 0 enables area 1 and so on up to bit 7 for
                // area 8, so 0x05 reads names only for areas 1 and 3.
                inpArray = tcp.sendAndGetSP(memAddr)  // area name
                // context!! throws if the fragment is no longer attached when this step runs.
                requireView().findViewById<TextView>(R.id.area1_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area1))
                // The first 16 bytes are decoded with the default charset, and any unused bytes
                // inside those 16 stay in the string untrimmed.
                requireView().findViewById<TextView>(R.id.area1_label_ne).text = String(inpArray.sliceArray(0..15))
                // Colour and tile background are set only for enabled areas; a disabled area keeps
                // the layout defaults apart from the "Disabled" text.
                requireView().findViewById<TextView>(R.id.area_lb_ne_1).setBackgroundResource(R.drawable.normal_area1)
            }
            // area2
            memAddr += 64
            // Area 2 reads from 15166 + 64 = 15230.
            if ( (partitionOptions and 2) == 0 ) requireView().findViewById<TextView>(R.id.area2_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area2_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area2))
                requireView().findViewById<TextView>(R.id.area2_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_2).setBackgroundResource(R.drawable.normal_area2)
            }
            // area3
            memAddr += 64
            if ( (partitionOptions and 4) == 0 ) requireView().findViewById<TextView>(R.id.area3_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area3_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area3))
                requireView().findViewById<TextView>(R.id.area3_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_3).setBackgroundResource(R.drawable.normal_area3)
            }
            // area4
            memAddr += 64
            if ( (partitionOptions and 8) == 0 ) requireView().findViewById<TextView>(R.id.area4_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area4_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area4))
                requireView().findViewById<TextView>(R.id.area4_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_4).setBackgroundResource(R.drawable.normal_area4)
            }
            // area5
            memAddr += 64
            if ( (partitionOptions and 16) == 0 ) requireView().findViewById<TextView>(R.id.area5_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area5_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area5))
                requireView().findViewById<TextView>(R.id.area5_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_5).setBackgroundResource(R.drawable.normal_area5)
            }
            // area6
            memAddr += 64
            if ( (partitionOptions and 32) == 0 ) requireView().findViewById<TextView>(R.id.area6_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area6_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area6))
                requireView().findViewById<TextView>(R.id.area6_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_6).setBackgroundResource(R.drawable.normal_area6)
            }
            // area7
            memAddr += 64
            if ( (partitionOptions and 64) == 0 ) requireView().findViewById<TextView>(R.id.area7_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area7_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area7))
                requireView().findViewById<TextView>(R.id.area7_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_7).setBackgroundResource(R.drawable.normal_area7)
            }
            // area8
            memAddr += 64
            // Area 8 uses bit 128 and reads from 15166 + 7*64 = 15614.
            if ( (partitionOptions and 128) == 0 ) requireView().findViewById<TextView>(R.id.area8_label_ne).text = "Disabled"
            else {
                inpArray = tcp.sendAndGetSP(memAddr)
                requireView().findViewById<TextView>(R.id.area8_label_ne).setTextColor(ContextCompat.getColor(context!!, R.color.my_area8))
                requireView().findViewById<TextView>(R.id.area8_label_ne).text = String(inpArray.sliceArray(0..15))
                requireView().findViewById<TextView>(R.id.area_lb_ne_8).setBackgroundResource(R.drawable.normal_area8)
            }

            // entry exit: byte 0 - exit delay, byte 3 - entry delay
            readAddr = 15208

            // Area 1's timers are read with no partition check, unlike areas 2 to 8.
            var timersAra = tcp.sendAndGetSP(readAddr)
            // %03d zero-pads the masked value, so 5 shows as "005" and 255 shows as "255".
            requireView().findViewById<TextView>(R.id.area1_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
            requireView().findViewById<TextView>(R.id.area1_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)

            // The address advances even when the area is disabled, and a disabled area skips its
            // read and keeps the layout's timer text.
            readAddr += 64
            if ( (partitionOptions and 2) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area2_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area2_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            if ( (partitionOptions and 4) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area3_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area3_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            if ( (partitionOptions and 8) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area4_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area4_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            if ( (partitionOptions and 16) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area5_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area5_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            if ( (partitionOptions and 32) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area6_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area6_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            if ( (partitionOptions and 64) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area7_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area7_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            readAddr += 64
            // Area 8's timers are read from 15208 + 7*64 = 15656.
            if ( (partitionOptions and 128) != 0 ) {
                timersAra = tcp.sendAndGetSP(readAddr)
                requireView().findViewById<TextView>(R.id.area8_exit_ne).text = String.format("%03d", timersAra[0].toInt() and 0xff)
                requireView().findViewById<TextView>(R.id.area8_entry_ne).text = String.format("%03d", timersAra[3].toInt() and 0xff)
            }
            // time NE96
            val clockAra = tcp.sendAndGetSP(33074)
            // The clock fields are kept as raw Byte values and passed to %d as they are, without
            // the 0xff mask used elsewhere.
            val yy0 = clockAra[0]
            val yy1 = clockAra[1]
            val mo = clockAra[2]
            val dd = clockAra[3]
            val hh = clockAra[4]
            val mm = clockAra[5]
            // The order is day.month, then the two year parts, then hours:minutes. Day, month,
            // hour and minute are padded to two digits, so 7 shows as "07". The year parts have no
            // padding, so a second part below 10 prints as a single digit.
            requireView().findViewById<TextView>(R.id.panelTime_ne).text = String.format("%02d.%02d.%d%d  %02d:%02d", dd, mo, yy0, yy1, hh, mm)

            // The busy flag is cleared and the spinner is hidden only after all panel reads are
            // done or the view goes.
        } finally { if (xMa.ventilator.visibility == View.VISIBLE) xMa.startKeepPanelLoop(); gg.tcpIsBusy = false } }

    }

}
