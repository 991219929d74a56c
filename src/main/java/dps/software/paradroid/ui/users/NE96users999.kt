/*
 * Reads user records from the panel through the tcp helper and lists them as table rows.
 * onCreateView inflates the layout and pauses the keep-panel loop. A coroutine then reads 30-byte
 * blocks holding three 10-byte records each. For every non-empty record it reads a 16-byte label
 * block and adds a row. The record and label addresses advance together, so label N always belongs
 * to user N, and a finally block restarts the keep-panel loop when reading ends or is cancelled.
 */
package dps.software.paradroid.ui.users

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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NE96users999 : Fragment() {

    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.evo_users, container, false)

        // Maps bit 0 to "1" through bit 7 to "8", and each clear bit to "-"; 0x05 gives
        // "1,-,3,-,-,-,-,-".
        val userAreasText = { temp: UByte ->
            var stA1 = "-"
            var stA2 = "-"
            var stA3 = "-"
            var stA4 = "-"
            var stA5 = "-"
            var stA6 = "-"
            var stA7 = "-"
            var stA8 = "-"
            if ((temp.toInt() and 1) > 0) stA1 = "1"
            if ((temp.toInt() and 2) > 0) stA2 = "2"
            if ((temp.toInt() and 4) > 0) stA3 = "3"
            if ((temp.toInt() and 8) > 0) stA4 = "4"
            if ((temp.toInt() and 16) > 0) stA5 = "5"
            if ((temp.toInt() and 32) > 0) stA6 = "6"
            if ((temp.toInt() and 64) > 0) stA7 = "7"
            if ((temp.toInt() and 128) > 0) stA8 = "8"
            String.format("%s,%s,%s,%s,%s,%s,%s,%s", stA1, stA2, stA3, stA4, stA5, stA6, stA7, stA8)
        }

        // With the panel offline, the empty layout is returned and the keep-panel loop is left
        // untouched.
        if (!gg.panelOnline) return root
        val xMa: MainActivity = activity as MainActivity
        // The keep-panel loop is paused while the user table is read and is started again after
        // the last read or when the view goes.
        xMa.stopKeepPanelLoop()
        var userAddress = 0xbf0
        var asciiUserAddress = 0x3dc2
        // Rows are inserted from index 1 upward, so whatever sits at index 0 of the table stays
        // first.
        var newRowsIndex = 1
        val layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT
        )

        // Counts every record slot, empty or not, and rises by 3 per read; 333 reads cover users 1
        // to 999, and the loop ends with it at 1000.
        var userNr = 1
        // The scope follows the view lifecycle, so leaving the screen cancels the reads, and the
        // finally block still restarts the keep-panel loop.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
            while (userNr < 999) {
                // each read returns three user records of 10 bytes
                val backDataArray = tcp.sendAndGetSP(userAddress)

                userAddress += 30

                for (item in 0..2) {
                    // Within each 10-byte record, bytes 0-2 hold the code, 3 to 6 the option, area
                    // and level bytes, 7 the card series, and 8-9 the card number high and low.
                    val codeAra = backDataArray.sliceArray(item * 10..item * 10 + 2)
                    val cardSeria = backDataArray[item * 10 + 7].toUByte().toInt()
                    // All four values are unsigned, so the sum is zero only when the code bytes
                    // and card series are all zero; such slots get no row.
                    if (((codeAra[0].toUByte().toInt()
                                + codeAra[1].toUByte().toInt()
                                + codeAra[2].toUByte().toInt()
                                + cardSeria
                                ) != 0
                                )
                    ) {
                        val userCodeOptions = backDataArray[item * 10 + 3].toUByte().toInt()
                        val userAreaAssignment = backDataArray[item * 10 + 4].toUByte().toInt()
                        val accessLevel = backDataArray[item * 10 + 5].toUByte().toInt()
                        val accessControlUserOptions =
                            backDataArray[item * 10 + 6].toUByte().toInt()
                        val cardH = backDataArray[item * 10 + 8].toUByte().toInt()
                        val cardL = backDataArray[item * 10 + 9].toUByte().toInt()

                        // The label is read only for shown records, but its address still advances
                        // for every slot.
                        val userLabelAra =
                            tcp.sendAndGetSP(asciiUserAddress)

                        val newLayer = inflater.inflate(R.layout.blank_users_add_row, container, false)
                        val newRow = newLayer.findViewById<TableLayout>(R.id.new_table_layout)

                        newRow.findViewById<TextView>(R.id.new_user_nr).text = String.format(
                                "%03d", userNr)

                        // Each "A" hex digit in the code is shown as "0".
                        var code = gg.stringFromHexArray(codeAra)
                        code = code.replace("A", "0")
                            newRow.findViewById<TextView>(R.id.new_userCode).text = code
                            newRow.findViewById<TextView>(R.id.new_userAreas)
                                .text = userAreasText(userAreaAssignment.toUByte())
                            // Series 7, high 1 and low 44 give 1*256+44 = 300 and the text "Card
                            // 007:00300".
                            newRow.findViewById<TextView>(R.id.new_userCard)
                                .text = String.format(
                                    "Card %03d:%05d",
                                    cardSeria,
                                    cardH * 256 + cardL
                                )
                            newRow.findViewById<TextView>(R.id.new_userName).text = String(
                                userLabelAra.sliceArray(0..15),
                                Charsets.US_ASCII
                            )
                        // A non-zero options byte marks the areas cell, and a non-zero access
                        // level or access control options byte marks the card cell.
                        if ( userCodeOptions != 0)
                            newRow.findViewById<TextView>(R.id.new_userAreas).setBackgroundResource(R.drawable.type1_area1_default)
                        if (( accessControlUserOptions +accessLevel) != 0)
                            newRow.findViewById<TextView>(R.id.new_userCard).setBackgroundResource(R.drawable.type3_area12_default)

                        // Every second added row is white, which alternates the row shading.
                        if((newRowsIndex%2)==0) {
                            newRow.setBackgroundColor(Color.WHITE)
                        }

                        val tableLayout = view!!.findViewById<TableLayout>(R.id.old_table_layout)
                        tableLayout.addView(newRow, newRowsIndex, layoutParams)
                        newRowsIndex++



                    }
                    userNr++
                    asciiUserAddress += 16
                }
            }
        } finally { xMa.startKeepPanelLoop() } }
        return root
    }
}
