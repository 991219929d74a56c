/*
 * Loads eight PGM records from the panel over tcp into local byte buffers, lets the user edit one
 * record at a time in form fields, and writes all the buffers back when the save button is
 * pressed. Each record is spread over four buffers: activation and deactivation codes, a timer
 * byte, an option byte and a 16-byte label. Clicking a PGM cell first commits the form into the
 * buffers with saveData and then refills the form from the buffers with showData. coloringPGMs
 * derives a display type per PGM from the code and option bytes and paints the row of PGM cells.
 * Both load and save pause the keep-panel loop around their tcp exchanges.
 */
package dps.software.paradroid.ui.pgms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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

/**
 * The buffers hold the panel copy of all eight PGMs, while only the PGM at pgmIndex is mirrored in
 * the form; saveData must run before pgmIndex changes or before the buffers are sent, or the edits
 * in the form are lost.
 */
class SPpgm : Fragment() {

    val TAG = "my"

    /**
     * Index 0..7 of the PGM shown in the form; it is used as the offset into every buffer.
     */
    var pgmIndex = 0

    /**
     * Six bytes per PGM: bytes 0..2 hold the activation code and bytes 3..5 the deactivation code.
     * PGM 8 ends at byte 47, so bytes 48..55 are only carried from the read to the write.
     */
    var pgmsDataBuffer56 = ByteArray(56)
    /**
     * One timer byte per PGM at pgmIndex; on load the array is replaced by the panel reply, so its
     * size is whatever that reply holds.
     */
    var pgmsTimersBuffer = ByteArray(32)
    /**
     * One option byte per PGM at pgmIndex, replaced by the panel reply on load just like the
     * timers.
     */
    var pgmsOptionsBuffer = ByteArray(32)
    /**
     * Sixteen space-padded label bytes per PGM, 8 × 16 = 128, read and written as four 32-byte
     * blocks.
     */
    var pgmsLabelsBuffer = ByteArray(128)

    /**
     * Working copy of the selected PGM's eight option bits; the option views toggle it and
     * saveData stores it back.
     */
    var pgmOptionInt = 0
    /**
     * Display type 0..6 per PGM, filled in by coloringPGMs and used to pick the cell backgrounds.
     */
    var pgmsTypeBuffer = IntArray(8)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sp_pgms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val xMa = (activity as MainActivity)

        if (gg.panelOnline) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                // The keep-panel loop is paused for the whole exchange and started again at its
                // end or when the view goes.
                xMa.stopKeepPanelLoop()

                // The two reads overlap: 1976 is 24 past 1952, so a 32-byte reply at offset 0
                // fills bytes 0..31, and the second reply at offset 24 rewrites 24..31 for the
                // same addresses and fills up to 55. copyInto throws if the second reply is longer
                // than 32 bytes.
                var tempAra1 = tcp.sendAndGetSP(1952)
                tempAra1.copyInto(pgmsDataBuffer56, 0)
                tempAra1 = tcp.sendAndGetSP(1976)
                tempAra1.copyInto(pgmsDataBuffer56, 24)

                pgmsTimersBuffer = tcp.sendAndGetSP(2240)
                pgmsOptionsBuffer = tcp.sendAndGetSP(2180)

                // Labels arrive in four 32-byte blocks from 0x210 upward; each block holds two
                // 16-byte labels and lands at i*32.
                var addrLabels = 0x210
                for (i in 0 .. 3) {
                    val tempAra2 = tcp.sendAndGetSP(addrLabels)
                    tempAra2.copyInto(pgmsLabelsBuffer, i*32)
                    addrLabels += 0x20
                }
                val pgm1 = requireView().findViewById<TextView>(R.id.pgm_1)
                showData(pgm1)
                coloringPGMs()
                // showData enables the save button, so it is disabled here again after the first
                // display until the user changes something.
                requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = false
            } finally { xMa.startKeepPanelLoop() } }
        } else {
            Toast.makeText(requireActivity(),"Panel Offline", Toast.LENGTH_SHORT).show()
        }
        // The listeners are attached even when the panel is offline, and then they work on
        // zero-filled buffers. Each PGM cell stores the form into the outgoing index with
        // saveData, then switches pgmIndex and fills the form for the new one.
        requireView().findViewById<TextView>(R.id.pgm_1).setOnClickListener {
            saveData()
            pgmIndex = 0
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_1)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_2).setOnClickListener {
            saveData()
            pgmIndex = 1
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_2)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_3).setOnClickListener {
            saveData()
            pgmIndex = 2
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_3)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_4).setOnClickListener {
            saveData()
            pgmIndex = 3
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_4)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_5).setOnClickListener {
            saveData()
            pgmIndex = 4
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_5)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_6).setOnClickListener {
            saveData()
            pgmIndex = 5
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_6)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_7).setOnClickListener {
            saveData()
            pgmIndex = 6
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_7)
            showData(pgmNr)
        }
        requireView().findViewById<TextView>(R.id.pgm_8).setOnClickListener {
            saveData()
            pgmIndex = 7
            val pgmNr = requireView().findViewById<TextView>(R.id.pgm_8)
            showData(pgmNr)
        }
        // Each option view flips one bit, from 1 for option 1 up to 128 for option 8. The
        // background is chosen from the bit before the flip: a set bit turns white because it is
        // being cleared, and a clear bit gets the border. For example, with pgmOptionInt 5 a click
        // on opt_3 (bit 4) paints white and leaves 1.
        requireView().findViewById<TextView>(R.id.pgm_opt_1).setOnClickListener {
            val compareByteLocal = 1
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_1).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_1).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_2).setOnClickListener {
            val compareByteLocal = 2
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_2).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_2).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_3).setOnClickListener {
            val compareByteLocal = 4
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_3).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_3).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_4).setOnClickListener {
            val compareByteLocal = 8
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_4).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_4).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_5).setOnClickListener {
            val compareByteLocal = 16
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_5).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_5).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_6).setOnClickListener {
            val compareByteLocal = 32
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_6).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_6).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_7).setOnClickListener {
            val compareByteLocal = 64
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_7).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_7).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<TextView>(R.id.pgm_opt_8).setOnClickListener {
            val compareByteLocal = 128
            if ((pgmOptionInt and compareByteLocal)>0) {
                requireView().findViewById<TextView>(R.id.pgm_opt_8).setBackgroundResource(R.color.my_white)
            } else {
                requireView().findViewById<TextView>(R.id.pgm_opt_8).setBackgroundResource(R.drawable.textview_border)
            }
            pgmOptionInt = pgmOptionInt xor compareByteLocal
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<Button>(R.id.bt_sp_save_pgms).setOnClickListener {
            // saveData runs first so that the current PGM's form edits are in the buffers before
            // they are sent.
            saveData()
            // The writes run in GlobalScope, so they are not tied to this view and go on after it
            // is destroyed.
            GlobalScope.launch(Dispatchers.Main) {
                xMa.stopKeepPanelLoop()
                // The writes mirror the reads: bytes 0..31 go to 1952 and bytes 24..55 go to 1976,
                // so bytes 24..31 are sent twice to the same addresses.
                var codes = pgmsDataBuffer56.copyOfRange(0, 32)
                tcp.sendAndGetSP(1952, 0x60, codes)
                codes = pgmsDataBuffer56.copyOfRange(24, 56)
                tcp.sendAndGetSP(1976, 0x60, codes)
                tcp.sendAndGetSP(2180, 0x60, pgmsOptionsBuffer)
                tcp.sendAndGetSP(2240, 0x60, pgmsTimersBuffer)

                // indexLabels and addrLabels both advance by 32 per block, matching the 0x20 step
                // of the load.
                var indexLabels = 0
                var addrLabels = 0x210
                for (i in 0 .. 3) {
                    val writeBuff = pgmsLabelsBuffer.copyOfRange(indexLabels,indexLabels+32)
                    tcp.sendAndGetSP(addrLabels, 0x60, writeBuff)
                    indexLabels += 32
                    addrLabels += 32
                }
                xMa.startKeepPanelLoop()
            }
        }
        // Presets fill only the form fields and enable save; they reach the buffers when saveData
        // runs, on save or on switching PGM. Preset 4 leaves the timer field as it is.
        requireView().findViewById<Button>(R.id.bt_sp_pgm_preset_1).setOnClickListener {
            requireView().findViewById<EditText>(R.id.sp_pgm_label).setText("FireRest Clr+Ent")
            requireView().findViewById<EditText>(R.id.sp_pgm_activate).setText("060199")
            requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).setText("060199")
            requireView().findViewById<EditText>(R.id.sp_pgm_timer).setText("05")
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<Button>(R.id.bt_sp_pgm_preset_2).setOnClickListener {
            requireView().findViewById<EditText>(R.id.sp_pgm_label).setText("Arm-Disarm Any")
            requireView().findViewById<EditText>(R.id.sp_pgm_activate).setText("021299")
            requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).setText("021199")
            requireView().findViewById<EditText>(R.id.sp_pgm_timer).setText("00")
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<Button>(R.id.bt_sp_pgm_preset_3).setOnClickListener {
            requireView().findViewById<EditText>(R.id.sp_pgm_label).setText("Bell On (alarm)")
            requireView().findViewById<EditText>(R.id.sp_pgm_activate).setText("030199")
            requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).setText("030099")
            requireView().findViewById<EditText>(R.id.sp_pgm_timer).setText("00")
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
        requireView().findViewById<Button>(R.id.bt_sp_pgm_preset_4).setOnClickListener {
            requireView().findViewById<EditText>(R.id.sp_pgm_label).setText("Fire Alarm Any Z")
            requireView().findViewById<EditText>(R.id.sp_pgm_activate).setText("379999")
            requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).setText("399999")
            requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared busy flag in gg when the view is destroyed.
        gg.tcpIsBusy = false
    }
    /**
     * Copies the form into the buffers at pgmIndex. The codes are taken only when both are valid,
     * while the timer, option bits and label are always written.
     */
    fun saveData() {
        val textaA = requireView().findViewById<EditText>(R.id.sp_pgm_activate).text.toString()
        val textaB = requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).text.toString()
        // Each code must have 6 characters. If not, the stored codes stay as they were, but
        // timer, option and label below are still taken.
        if (textaA.length == 6 && textaB.length == 6) {
            // The result is copied at pgmIndex*6 and pgmIndex*6+3, so each code fills one
            // three-byte slot; for pgmIndex 2 these are bytes 12..14 and 15..17.
            var newPGMdata = gg.makeByteArayFom3Bytes(textaA)
            newPGMdata.copyInto(pgmsDataBuffer56, pgmIndex*6)
            newPGMdata = gg.makeByteArayFom3Bytes(textaB)
            newPGMdata.copyInto(pgmsDataBuffer56, pgmIndex*6+3)

        } else {
            Toast.makeText(requireActivity(),"ERROR! Code 6 chars only", Toast.LENGTH_SHORT).show()
        }
        // The timer is stored in one byte; an empty or non-numeric field keeps the stored timer.
        val textaT = requireView().findViewById<EditText>(R.id.sp_pgm_timer).text.toString().toIntOrNull() ?: pgmsTimersBuffer[pgmIndex].toInt()
        // toByte keeps only the low 8 bits, so 300 is stored as 44.
        pgmsTimersBuffer[pgmIndex] = textaT.toByte()
        pgmsOptionsBuffer[pgmIndex] = pgmOptionInt.toByte()
        // The label slot starts at pgmIndex*16, so pgmIndex 3 uses bytes 48..63. It is filled with
        // spaces (32) first so that a shorter label leaves no old characters behind.
        val lableAddr = pgmIndex*16
        for (i in 0 .. 15) {
            pgmsLabelsBuffer[lableAddr+i] = 32
        }
        val s = requireView().findViewById<EditText>(R.id.sp_pgm_label).text.toString()
        val bytes = s.toByteArray()
        // Only the first 16 bytes fit; a longer UTF-8 text is cut there.
        bytes.copyInto(pgmsLabelsBuffer,lableAddr, 0, minOf(bytes.size, 16))
    }

    /**
     * Fills the form from the buffers for pgmIndex, reloads pgmOptionInt, recolors the cells and
     * marks pgmNr as the selected one.
     */
    fun showData(pgmNr: TextView) {
        requireView().findViewById<Button>(R.id.bt_sp_save_pgms).isEnabled = true
        requireView().findViewById<TextView>(R.id.sp_pgm_number).text =
            "${(pgmIndex+1).toString()}"
        // Each byte is printed as two decimal digits, so bytes 6, 1, 99 give "060199". That
        // six-character form is what saveData requires when it reads the code back.
        requireView().findViewById<EditText>(R.id.sp_pgm_activate).setText(
            "%02d%02d%02d".format(
                pgmsDataBuffer56[pgmIndex*6],
                pgmsDataBuffer56[pgmIndex*6+1],
                pgmsDataBuffer56[pgmIndex*6+2]
            )
        )
        requireView().findViewById<EditText>(R.id.sp_pgm_deactivate).setText(
            "%02d%02d%02d".format(
                pgmsDataBuffer56[pgmIndex*6+3],
                pgmsDataBuffer56[pgmIndex*6+4],
                pgmsDataBuffer56[pgmIndex*6+5]
            )
        )
        // Masking with 0xFF shows a stored 200 as "200" rather than as a negative value.
        requireView().findViewById<EditText>(R.id.sp_pgm_timer).setText(
            "%02d".format(
                pgmsTimersBuffer[pgmIndex].toInt() and 0xFF
            )
        )
        // toUByte keeps the value in 0..255, so all eight option bits survive the conversion to
        // Int.
        pgmOptionInt = pgmsOptionsBuffer[pgmIndex].toUByte().toInt()
        gg.coloringOptions(pgmOptionInt, requireView().findViewById<LinearLayout>(R.id.option_layout_pgms))

        // All 16 bytes are decoded, padding included, so a short label shows trailing spaces in
        // the field.
        requireView().findViewById<EditText>(R.id.sp_pgm_label).setText(
            String((pgmsLabelsBuffer.sliceArray(pgmIndex*16..pgmIndex*16+15)))
        )
        coloringPGMs()

        // coloringPGMs sets the backgrounds of the row's children, so the circle marking pgmNr is
        // applied after it.
        pgmNr.setBackgroundResource(R.drawable.empty_blue_circle)
    }

    /**
     * Derives a display type for each PGM from its activation bytes and option byte, then paints
     * the cells of the row with it.
     */
    fun coloringPGMs() {
        var indexa = 0
        // i steps 0, 6, …, 42 over the eight activation triples, while indexa counts 0..7
        // alongside it.
        for (i in 0 .. 42 step 6) {
            val pgmActGroup = pgmsDataBuffer56[i].toUByte().toInt()
            val pgmActSubGroup = pgmsDataBuffer56[i+1].toUByte().toInt()
            val pgmPartition = pgmsDataBuffer56[i+2].toUByte().toInt()
            val pgmOption = pgmsOptionsBuffer[indexa].toUByte().toInt()
            // The bytes are read unsigned, so the sum is zero only when all three are zero; such a
            // PGM gets type 0.
            if (pgmActGroup + pgmActSubGroup + pgmPartition == 0) {
                pgmsTypeBuffer[indexa] = 0
            } else {
                // Types 1..3 need an option byte of exactly 4, and any other option value gives
                // 4..6. A partition other than 1, 2 or 99 leaves the type from the previous call
                // unchanged. For example, bytes 2, 12, 99 with option 0 give type 6.
                if (pgmOption == 4) {
                    when (pgmPartition) {
                        1 -> pgmsTypeBuffer[indexa] = 1
                        2 -> pgmsTypeBuffer[indexa] = 2
                        99 -> pgmsTypeBuffer[indexa] = 3
                    }
                } else {
                    when (pgmPartition) {
                        1 -> pgmsTypeBuffer[indexa] = 4
                        2 -> pgmsTypeBuffer[indexa] = 5
                        99 -> pgmsTypeBuffer[indexa] = 6
                    }
                }
            }
            indexa++
        }
        for (i in 0 .. 7) {
            // The i-th virtual child of the row takes the background for type i; type 0 passes
            // resource 0, which removes the background.
            val zz: View = requireView().findViewById<TableRow>(R.id.parent_table_pgms_0_8).getVirtualChildAt(i)
            when (pgmsTypeBuffer[i]) {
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

}
