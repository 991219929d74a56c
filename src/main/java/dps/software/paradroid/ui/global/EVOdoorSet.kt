/*
 * Lets the user view and change one door's settings on the panel: a 4-byte serial, a 16-byte label
 * and a one-byte set of option bits. The door number field picks the door. showDoorData reads all
 * three values when the view is created and when the select button is pressed, and the save button
 * writes the options byte and label back. Both paths stop MainActivity's keep-panel loop before
 * calling tcp.sendAndGetEVO and start it again afterwards. optionsDoor carries the options byte
 * from the read, through the option toggles, to the save.
 */
package dps.software.paradroid.ui.global

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EVOdoorSet : Fragment() {

    /**
     * Options byte of the door last read, kept in 0..255 by the read and by single-bit toggles;
     * the save sends whatever it holds at that moment.
     */
    var optionsDoor = 0
    val TAG = "my"
    /**
     * Base addresses of three per-door tables, each indexed by door number minus one: 4 bytes per
     * serial, 1 per options byte, 16 per label. For door 3 they give 13252, 13374 and 13436.
     */
    val startAddrSerial = 13244
    val startAddrOptions = 13372
    val startAddrASCII = 13404

    // The views of evo_door_set, looked up once in onViewCreated.
    lateinit var evo_doorset_nr: EditText
    lateinit var evo_doorset_serial: TextView
    lateinit var evo_doorset_label: EditText
    lateinit var evo_option_layout_doorset: LinearLayout
    lateinit var bt_select_doorset: Button
    lateinit var bt_evo_save_doorset: Button

    fun showDoorData() {
        val doorNr = evo_doorset_nr.text.toString().toIntOrNull() ?: 0
        // Only doors 1 to 32 are sent to the panel; other numbers, or none, do nothing.
        if (doorNr in 1..32) {
            if (gg.panelOnline) {
                val xMa = activity as MainActivity
                xMa.stopKeepPanelLoop()

                // The keep loop restarts when the three reads are done or the view goes.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                    evo_doorset_serial.text = gg.stringFromHexArray(
                        tcp.sendAndGetEVO(
                            addr2Bytes = startAddrSerial + (doorNr - 1) * 4,
                            dataOrBackLena = ubyteArrayOf(4u)
                        )
                    )
                    val textAra =
                        tcp.sendAndGetEVO(
                            addr2Bytes = startAddrASCII + (doorNr - 1) * 16,
                            dataOrBackLena = ubyteArrayOf(16u)
                        )
                    // All 16 bytes are decoded as ASCII and put in the field unchanged, so any
                    // padding they hold stays in the text.
                    evo_doorset_label.setText(String(textAra, Charsets.US_ASCII))
                    val options =
                        tcp.sendAndGetEVO(
                            addr2Bytes = startAddrOptions + (doorNr - 1),
                            dataOrBackLena = ubyteArrayOf(1u)
                        )
                    // Widened through UByte so the value lands in 0..255: a raw byte of -1 becomes
                    // 255, not -1.
                    optionsDoor = options[0].toUByte().toInt()
                    gg.coloringOptions(optionsDoor, evo_option_layout_doorset)
                } finally { xMa.startKeepPanelLoop() } }
            } else
                Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG)
                    .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.evo_door_set, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        evo_doorset_nr = view.findViewById(R.id.evo_doorset_nr)
        evo_doorset_serial = view.findViewById(R.id.evo_doorset_serial)
        evo_doorset_label = view.findViewById(R.id.evo_doorset_label)
        evo_option_layout_doorset = view.findViewById(R.id.evo_option_layout_doorset)
        bt_select_doorset = view.findViewById(R.id.bt_select_doorset)
        bt_evo_save_doorset = view.findViewById(R.id.bt_evo_save_doorset)
        showDoorData()

        // each option child toggles one bit of optionsDoor
        for (i in 1..8) {
            // Children 1 to 8 map to bits 0 to 7. Child 0 gets no listener, and the layout needs
            // at least nine children, or the !! throws.
            val subChildes = evo_option_layout_doorset.getChildAt(i)
            subChildes!!.setOnClickListener {
                val compa = 1.shl(i - 1)
                // The bit is tested before it is flipped. With optionsDoor 5 and i 3, mask 4 is
                // set, so the view turns white and optionsDoor becomes 1.
                if (optionsDoor and compa > 0) {
                    subChildes.setBackgroundResource(R.color.my_white)
                } else subChildes.setBackgroundResource(R.drawable.textview_border)
                optionsDoor = optionsDoor xor compa
            }
        }



        bt_select_doorset.setOnClickListener {
            showDoorData()
        }


        bt_evo_save_doorset.setOnClickListener {
            val doorNr = evo_doorset_nr.text.toString().toIntOrNull() ?: 0
            if (doorNr in 1..32) {
                if (gg.panelOnline) {
                    val xMa = activity as MainActivity
                    xMa.stopKeepPanelLoop()

                    GlobalScope.launch(Dispatchers.Main) {
                        // The options byte goes to the same address the read used:
                        // startAddrOptions plus the door number minus one.
                        tcp.sendAndGetEVO(
                            0x60,
                            addr2Bytes = startAddrOptions + doorNr -1,
                            dataOrBackLena = ubyteArrayOf(optionsDoor.toUByte())
                        )

                        // label is a 16 byte field padded with spaces
                        val labelAra = UByteArray(16) { 32u }
                        val bytes = evo_doorset_label.text.toString().toByteArray(Charsets.UTF_8).toUByteArray()

                        // Text longer than 16 UTF-8 bytes is cut at 16. Shorter text keeps the
                        // trailing spaces, so "Gate" is sent as 4 letters and 12 spaces.
                        bytes.copyInto(labelAra, 0, 0, minOf(bytes.size, labelAra.size))

                        tcp.sendAndGetEVO(
                            0x60,
                            0,
                            ((doorNr - 1) * 16) + startAddrASCII,
                            labelAra
                        )

                        // The keep loop restarts only after both sends and a 400 ms pause.
                        delay(400)
                        xMa.startKeepPanelLoop()
                    }
                } else
                    Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG)
                        .show()
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared gg.tcpIsBusy flag each time the view is destroyed, whatever value an
        // unfinished exchange left it with.
        gg.tcpIsBusy = false
    }


}
