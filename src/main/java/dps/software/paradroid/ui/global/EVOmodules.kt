/*
 * Builds a table of the modules set up on the panel by reading the panel's memory through tcp.
 * When the panel is online, a coroutine tied to the view lifecycle reads 13 consecutive 50-byte
 * blocks. For each non-empty 5-byte entry it inflates a row showing the serial, type name, 16-byte
 * label and area text, and inserts that row into the fragment's main table. Module numbers come
 * from slot position, so block index1 and slot j give module index1*10+j+1, from 1 to 130. When
 * the panel is offline, only a toast is shown.
 */
package dps.software.paradroid.ui.global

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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch


class EVOmodules : Fragment() {

    val TAG = "my"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.evo_modules, container, false)


        if (gg.panelOnline) {
            val xMainActivity = activity as MainActivity
            // The panel keep-alive loop is paused for the whole scan and restarted after the last
            // block has been read, or when the view goes.
            xMainActivity.stopKeepPanelLoop()

            val M_TypesDict = ModuleTypesArray().modulesDict

            // Block addresses run from 0x79ba in 50-byte steps across 13 blocks, and the 16-byte
            // label records start at address 20039, one record per module number.
            var start = 0x79ba
            var StartFrom = 20039
            // Rows are inserted from child position 2 onward, so the table's first two children
            // stay on top and the added rows follow scan order.
            var lastIndex = 2
            var layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT
            )
            // This is the 1-based module number of the slot being examined. It advances by exactly
            // 10 per block whether or not the block is empty.
            var localModueCount = 1

            // The scan runs on the main thread inside the view lifecycle scope, so it is cancelled
            // if the view is destroyed. The finally restarts the keep-alive loop after completion,
            // cancellation or an exception.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                for (index1 in 0..12) {
                    // each 50-byte block holds 10 module entries of 5 bytes
                    var buf = tcp.sendAndGetEVO(addr2Bytes = start, dataOrBackLena = ubyteArrayOf(50u))
                    start+=50
                    // A zero sum is treated as an empty block, and its 10 slots are skipped. The bytes
                    // are summed unsigned, so only an all-zero block sums to zero.
                    var som = buf.sumOf { it.toInt() and 0xFF }
                    if (som != 0) {
                        for (j in 0..9) {
                            var newLayer = inflater.inflate(R.layout.blank_modules_add_row, container, false)
                            var grid = newLayer.findViewById<TableLayout>(R.id.new_global_layout)
                            // Only the first four bytes of each 5-byte entry are read. As unsigned
                            // values, their sum is zero only when all four are zero, which marks
                            // an unused slot.
                            val byte1 = buf[0 + j * 5].toUByte().toInt()
                            val byte2 = buf[1 + j * 5].toUByte().toInt()
                            val byte3 = buf[2 + j * 5].toUByte().toInt()
                            val byte4 = buf[3 + j * 5].toUByte().toInt()
                            val somma1 = byte1 + byte2 + byte3 + byte4

                            if (somma1 != 0) {
                                var tt = grid.findViewById<TextView>(R.id.new_serial_A)
                                // For example, bytes 0x12, 0x0A, 0xFF and 0x01 show as 120AFF01.
                                tt.text = String.format("%02X%02X%02X%02X", byte1, byte2, byte3, byte4)

                                // getValue requires byte1 to be a key of the types dictionary, so
                                // an unknown type code throws and ends the scan.
                                val listTypes = M_TypesDict.getValue(byte1)

                                val modulo = grid.findViewById<TextView>(R.id.new_module_A)
                                modulo.text = listTypes[0] as String

                                //label
                                var labelAddr = StartFrom + (localModueCount - 1) * 16
                                // For example, module 25 reads its label at 20039 + 24 * 16 =
                                // 20423, and all 16 bytes are decoded as ASCII.
                                val labelassci = tcp.sendAndGetEVO(addr2Bytes = labelAddr, dataOrBackLena = ubyteArrayOf(16u))
                                var labeltv = grid.findViewById<TextView>(R.id.new_label_A)
                                labeltv.text = String(labelassci, Charsets.US_ASCII)


                                // The area query passes the module number. An empty reply keeps
                                // the text Offline, shows a toast and paints the area cell red,
                                // while a non-empty reply is decoded from its byte 31.
                                val areasReply = tcp.sendAndGetEVO(
                                        80, //aree
                                        localModueCount,
                                        16,
                                        ubyteArrayOf(0x20u)
                                )
                                var areasText = "Offline"
                                if (areasReply.size == 0)
                                {
                                    Toast.makeText(
                                            activity,
                                            "Missed Module",
                                            Toast.LENGTH_LONG
                                    ).show()
                                    grid.findViewById<TextView>(R.id.new_mod_party).setBackgroundColor(Color.RED)
                                }
                                else
                                {
                                    areasText =  gg.getStrFromAreasUByte(areasReply[31].toUByte())
                                }


                                grid.findViewById<TextView>(R.id.new_mod_party).text = areasText

                                // Each row goes into the fragment's current view, and lastIndex
                                // then moves on so the next module found lands below it.
                                var main_grip = view!!.findViewById<TableLayout>(R.id.main_global_table_layout)
                                main_grip.addView(grid, lastIndex, layoutParams)

                                lastIndex += 1

                            }


                            // The count advances after the row work, so the label address and area
                            // query above use this slot's number.
                            localModueCount += 1
                        }
                    }
                    else
                    {
                        // an empty block skips its 10 modules
                        localModueCount+=10
                    }
                }

            } finally { xMainActivity.startKeepPanelLoop() } }

        }
        else
        {
            // When the panel is offline, no scan runs and the keep-alive loop is left untouched.
            Toast.makeText(
                    activity,
                    "Panel Offline",
                    Toast.LENGTH_LONG
            ).show()
        }



        // The root is returned at once, and rows appear later as the coroutine fills the table.
        return root
    }



}
