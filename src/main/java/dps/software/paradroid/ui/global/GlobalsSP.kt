/*
 * Shows and edits panel settings held in three byte blocks, read with tcp.sendAndGetSP(2192),
 * (2256) and (2560). When gg.panelOnline is set, a coroutine on the main thread pauses the
 * activity's keep-panel loop, reads the blocks and fills the widgets from chosen bits and bytes,
 * then restarts the loop in finally. Each save button edits its cached array in place and sends
 * the whole array back with sendAndGetSP(number, 96, array), so bytes this screen does not show go
 * back as they were read. Listeners are wired whether or not the read ran.
 */
package dps.software.paradroid.ui.global

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.experimental.and
import kotlin.experimental.or

class GlobalsSP : Fragment() {

    /**
     * Cache of the 2192 block. The reply copied in must be no longer than 32 bytes or copyInto
     * throws; shorter replies leave the tail at zero.
     */
    var tempByteArra_1 = ByteArray(32)
    /**
     * Cache of the 2256 block; timers sit at indexes 0, 1 and 22 to 25.
     */
    var tempByteArra_2 = ByteArray(32)
    /**
     * Replaced by the array returned from 2560 rather than copied into, so its size is that
     * reply's size.
     */
    var tempByteArra_panelID_Pass = ByteArray(0) // hold PanelID and PC pass
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sp_globals, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val switchATZ = view.findViewById<Switch>(R.id.switchATZ)
        val zones_tamper = view.findViewById<Spinner>(R.id.zones_tamper)
        val switchEOL = view.findViewById<Switch>(R.id.switchEOL)
        val switchZONE1 = view.findViewById<Switch>(R.id.switchZONE1)
        val switchPartition_1 = view.findViewById<Switch>(R.id.switchPartition_1)
        val in_edit_timer_del1 = view.findViewById<EditText>(R.id.in_edit_timer_del1)
        val in_edit_timer_del2 = view.findViewById<EditText>(R.id.in_edit_timer_del2)
        val in_edit_timer_exit1 = view.findViewById<EditText>(R.id.in_edit_timer_exit1)
        val in_edit_timer_exit2 = view.findViewById<EditText>(R.id.in_edit_timer_exit2)
        val in_edit_timer_bell_1 = view.findViewById<EditText>(R.id.in_edit_timer_bell_1)
        val in_edit_timer_bell_2 = view.findViewById<EditText>(R.id.in_edit_timer_bell_2)
        val global_panel_id = view.findViewById<EditText>(R.id.global_panel_id)
        val global_pc_pass = view.findViewById<EditText>(R.id.global_pc_pass)
        val but_save_zone_options = view.findViewById<Button>(R.id.but_save_zone_options)
        val but_save_timers = view.findViewById<Button>(R.id.but_save_timers)
        val but_save_idpcpass = view.findViewById<Button>(R.id.but_save_idpcpass)
        // The cast throws unless the host is MainActivity; this reference is captured by every
        // listener and coroutine below.
        val xMa = activity as MainActivity
        if(gg.panelOnline){
            // Tied to the view lifecycle, so leaving the view cancels the read; finally restarts
            // the keep-panel loop then too, or when a read throws.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                xMa.stopKeepPanelLoop()
                tcp.sendAndGetSP(2192).copyInto(tempByteArra_1)
                // Byte 9 bit 0 drives ATZ; bits 2 and 3 (mask 12) shifted down by 2 give the
                // spinner index 0 to 3, e.g. byte 0x09 gives 8 shr 2 = 2.
                switchATZ.isChecked = ((tempByteArra_1[9].and(1) == 1.toByte()))
                val tamperBits = tempByteArra_1[9].and(12) // tamper
                zones_tamper.setSelection(tamperBits.toInt() shr 2)
                // EOL and ZONE 1 are bits 1 and 2 of byte 10; partition 1 is bit 0 of byte 4.
                switchEOL.isChecked = ((tempByteArra_1[10].and(2) == 2.toByte())) // EOL
                switchZONE1.isChecked = ((tempByteArra_1[10].and(4) == 4.toByte())) // ZONE 1
                switchPartition_1.isChecked = ((tempByteArra_1[4].and(1) == 1.toByte())) // PARTITION 1
                tcp.sendAndGetSP(2256).copyInto(tempByteArra_2)
                // and(255) reads each byte unsigned, e.g. byte -56 shows as "200"; %03d pads to
                // three digits.
                in_edit_timer_del1.setText(        String.format("%03d", tempByteArra_2[0].toInt().and(255)    ))
                in_edit_timer_del2.setText(        String.format("%03d", tempByteArra_2[1].toInt().and(255)    ))
                in_edit_timer_exit1.setText(       String.format("%03d", tempByteArra_2[22].toInt().and(255)   ))
                in_edit_timer_exit2.setText(       String.format("%03d", tempByteArra_2[23].toInt().and(255)   ))
                in_edit_timer_bell_1.setText(      String.format("%03d", tempByteArra_2[24].toInt().and(255)   ))
                in_edit_timer_bell_2.setText(      String.format("%03d", tempByteArra_2[25].toInt().and(255)   ))
                // The reply is only cached here; the two fields are filled from gg strings, not
                // from it.
                tempByteArra_panelID_Pass = tcp.sendAndGetSP(2560)
                // Dispatchers.Main posts this body instead of running it during onViewCreated, so
                // the TextWatchers are already attached and these setText calls update the save
                // button.
                global_panel_id.setText(gg.panelIDstring)
                global_pc_pass.setText(gg.pcPassString)
            } finally { xMa.startKeepPanelLoop() } }
        } else {
            Toast.makeText(activity, "Panel offline", Toast.LENGTH_SHORT).show()
        }
        // Only the shown bits of bytes 4, 9 and 10 change, set with or and cleared with and of the
        // inverted mask.
        but_save_zone_options.setOnClickListener {
            if (switchATZ.isChecked)
            {
                tempByteArra_1[9] = tempByteArra_1[9].or(1)
                gg.atzOn = true
            } else {
                tempByteArra_1[9] = tempByteArra_1[9].and( 1.inv().toByte() )
                gg.atzOn = false
            }
            // Bits 2 and 3 are cleared before the new index is or-ed in so an old choice cannot
            // linger, e.g. index 3 gives 12, index 1 gives 4; positions above 3 would reach bit 4.
            val tamperBits = (zones_tamper.selectedItemPosition shl 2)
            tempByteArra_1[9] =  tempByteArra_1[9].and(12.inv().toByte())
            tempByteArra_1[9] = tempByteArra_1[9].or( tamperBits.toByte())
            if (switchEOL.isChecked) {
                tempByteArra_1[10] =  tempByteArra_1[10].or( 2)
            } else{
                tempByteArra_1[10] =  tempByteArra_1[10].and( 2.inv().toByte())
            }
            if (switchZONE1.isChecked) {
                tempByteArra_1[10] =  tempByteArra_1[10].or( 4)
            } else{
                tempByteArra_1[10] =  tempByteArra_1[10].and( 4.inv().toByte())
            }
            if (switchPartition_1.isChecked) {
                tempByteArra_1[4] =  tempByteArra_1[4].or( 1)
            } else{
                tempByteArra_1[4] =  tempByteArra_1[4].and( 1.inv().toByte())
            }
            // Unlike the other saves this one does not pause the keep-panel loop; it gates on
            // gg.tcpIsBusy and shows the activity's ventilator view during the write, and as a
            // GlobalScope job it outlives the view.
            GlobalScope.launch(Dispatchers.Main) {
                // Waits until gg.tcpIsBusy is clear, then claims it; onDestroyView also clears it.
                // The delay hands the main thread back, so whoever holds the flag can clear it.
                while (gg.tcpIsBusy) delay(100)
                gg.tcpIsBusy = true
                xMa.ventilator.visibility = View.VISIBLE
                tcp.sendAndGetSP(2192,96,tempByteArra_1)
                xMa.ventilator.visibility = View.GONE
                gg.tcpIsBusy = false
            }
        }
        but_save_timers.setOnClickListener {
            // Empty or non-numeric text, or a value above 255, is refused with a toast before any
            // byte is changed, so toByte below keeps each value whole.
            if (listOf(in_edit_timer_del1, in_edit_timer_del2, in_edit_timer_exit1, in_edit_timer_exit2, in_edit_timer_bell_1, in_edit_timer_bell_2)
                    .any { it.text.toString().toIntOrNull() !in 0..255 }) {
                Toast.makeText(activity, "Timers 0-255 only", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // toByte keeps the low 8 bits, e.g. 200 is stored as -56 and reads back as 200 through
            // and(255).
            tempByteArra_2[0] = in_edit_timer_del1.text.toString().toInt().toByte()
            tempByteArra_2[1] = in_edit_timer_del2.text.toString().toInt().toByte()
            tempByteArra_2[22] = in_edit_timer_exit1.text.toString().toInt().toByte()
            tempByteArra_2[23] = in_edit_timer_exit2.text.toString().toInt().toByte()
            tempByteArra_2[24] = in_edit_timer_bell_1.text.toString().toInt().toByte()
            tempByteArra_2[25] = in_edit_timer_bell_2.text.toString().toInt().toByte()
            // Pauses the keep-panel loop around the write; the job is not tied to the view
            // lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                xMa.stopKeepPanelLoop()
                tcp.sendAndGetSP(2256,96,tempByteArra_2)
                xMa.startKeepPanelLoop()
            }
        }
        // Each watcher sets the button from the length of its own field only, so the button
        // follows whichever field changed last; the click handler checks both lengths again.
        global_panel_id.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}
            override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {
                val lena = global_panel_id.text.length
                but_save_idpcpass.isEnabled = (lena == 4)
            }
        })
        global_pc_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}
            override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {
                val lena = global_pc_pass.text.length
                but_save_idpcpass.isEnabled = (lena == 4)
            }
        })
        but_save_idpcpass.setOnClickListener {
            // ID comes first, then password, e.g. "1234" + "5678" gives "12345678".
            var longStringa = global_panel_id.text.toString() + global_pc_pass.text.toString()
            if(global_panel_id.text.length == 4 && global_pc_pass.text.length == 4){
                // Eight hex characters give 4 bytes, so copyInto needs the array read from 2560 to
                // hold at least 4 bytes; it is empty until that read completes, so until then (and
                // offline) the toast is shown and nothing is sent. A non-hex character is refused.
                if (tempByteArra_panelID_Pass.size < 4) { Toast.makeText(activity, "Panel offline", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                val codesAra: ByteArray = try { gg.byteArrayFromHexString(longStringa) } catch (e: IllegalArgumentException) {
                    Toast.makeText(activity,"Wrong data format",Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                // Overwrites only the first 4 bytes of the cached 2560 block; any further bytes
                // are sent back as read.
                codesAra.copyInto(tempByteArra_panelID_Pass)
                GlobalScope.launch(Dispatchers.Main) {
                    xMa.stopKeepPanelLoop()
                    tcp.sendAndGetSP(2560,96,tempByteArra_panelID_Pass)
                    xMa.startKeepPanelLoop()
                }
            } else {
                Toast.makeText(activity,"Wrong data length",Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Resets gg.tcpIsBusy whoever set it; a zone-options save started in GlobalScope may still be
     * running at this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        gg.tcpIsBusy = false
    }
}
