/*
 * Builds a table of panel users when the panel is online. It reads user records from the panel
 * over tcp in 30-byte blocks, and for each used slot it reads that slot's label and inflates a row
 * showing the number, code, areas, card and name. The reads run in a coroutine tied to the view's
 * lifecycle. The keep-panel loop is stopped before the reads and restarted in a finally block.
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

class NE96users : Fragment() {
    val TAG="my"
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.evo_users, container, false)
        // Maps each of the eight bits, lowest first, to its area number or "-"; for example 0x05
        // gives "1,-,3,-,-,-,-,-".
        val areas: (UByte) -> String =
            {temp:UByte ->
                val temp=temp.toInt()
                var stA1 = "-" ;var stA2 = "-" ;var stA3 = "-" ;var stA4 = "-"
                var stA5 = "-" ;var stA6 = "-" ;var stA7 = "-" ;var stA8 = "-"
                if (temp and 0x01 != 0x00) {stA1 = "1"}
                if (temp and 0x02 != 0x00) {stA2 = "2"}
                if (temp and 0x04 != 0x00) {stA3 = "3"}
                if (temp and 0x08 != 0x00) {stA4 = "4"}
                if (temp and 0x10 != 0x00) {stA5 = "5"}
                if (temp and 0x20 != 0x00) {stA6 = "6"}
                if (temp and 0x40 != 0x00) {stA7 = "7"}
                if (temp and 0x80 != 0x00) {stA8 = "8"}
                String.format("%s,%s,%s,%s,%s,%s,%s,%s", stA1, stA2, stA3, stA4, stA5, stA6, stA7, stA8)
            }

        if (gg.panelOnline) {
            // The keep-panel loop is paused for all these reads and restarted after the last
            // block or when the view goes.
            val xMa = activity as MainActivity;xMa.stopKeepPanelLoop()
            // newRowsIndex starts at 1, so new rows go after the table's first child; userNr
            // counts user slots from 1.
            var newRowsIndex = 1;var userNr = 1;var userCodeOptionsAddr = 0xBF0
            var asciiAddr = 0x3DC2
            val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT)
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                // The check runs only between blocks, and each block adds 3 to userNr, so blocks
                // start at slots 1, 4, …, 97: 33 reads covering slots 1 to 99.
                while (userNr<100){
                val backDataArray = tcp.sendAndGetSP(userCodeOptionsAddr)
                userCodeOptionsAddr += 30;var subBackDataArray: ByteArray
                var labelAra: ByteArray;var userCodeAra: ByteArray
                // each 30-byte block holds three 10-byte user records
                for (i in 0..2) {
                    subBackDataArray = backDataArray.sliceArray(i * 10..i * 10 + 9)
                    userCodeAra = subBackDataArray.sliceArray(0..2)
                    // Bytes are read unsigned, so the sum is zero only when the three code bytes
                    // and the card series byte are all zero; such a slot is skipped.
                    if (userCodeAra[0].toUByte().toInt() + userCodeAra[1].toUByte().toInt() + userCodeAra[2].toUByte().toInt() + subBackDataArray[7].toUByte().toInt() != 0) {
                        val userCodeOptions = subBackDataArray[3].toUByte().toInt()
                        val userAreasAssignment = subBackDataArray[4].toUByte().toInt()
                        val accessLevelandScheduleAssignment = subBackDataArray[5].toUByte().toInt()
                        val accessControlUserOptions = subBackDataArray[6].toUByte().toInt()
                        val cardSeria = subBackDataArray[7].toUByte().toInt()
                        val cardH = subBackDataArray[8].toUByte().toInt()
                        val cardL = subBackDataArray[9].toUByte().toInt()
                        // The label is requested only for used slots, one extra round trip per
                        // shown row.
                        labelAra = tcp.sendAndGetSP(asciiAddr)
                        val newLayer = inflater.inflate(R.layout.blank_users_add_row, container, false)
                        val newRow: TableLayout = newLayer.findViewById(R.id.new_table_layout)
                        newRow.findViewById<TextView>(R.id.new_user_nr).text = String.format("%03d", userNr)
                        // Any A in the hex text of the code is shown as 0.
                        newRow.findViewById<TextView>(R.id.new_userCode).text = gg.stringFromHexArray(userCodeAra).replace("A", "0")
                        newRow.findViewById<TextView>(R.id.new_userAreas).text = areas(userAreasAssignment.toUByte())
                        // The card number is high byte times 256 plus low byte; series 5, high 1
                        // and low 2 show as "Card 005:00258".
                        newRow.findViewById<TextView>(R.id.new_userCard).text = String.format("Card %03d:%05d", cardSeria, cardH * 256 + cardL)
                        // The name is the first 16 bytes of the label reply, read as ASCII.
                        newRow.findViewById<TextView>(R.id.new_userName).text = labelAra.sliceArray(0..15).toString(Charsets.US_ASCII)
                        // A nonzero options byte marks the areas cell with a different background.
                        if (userCodeOptions != 0) newRow.findViewById<TextView>(R.id.new_userAreas).setBackgroundResource(R.drawable.type1_area1_default)
                        // A nonzero access level, schedule or access option byte marks the card
                        // cell.
                        if ((accessLevelandScheduleAssignment + accessControlUserOptions) != 0) newRow.findViewById<TextView>(R.id.new_userCard).setBackgroundResource(R.drawable.type3_area12_default)
                        // Shown rows alternate backgrounds by their table position, not by user
                        // number.
                        if (newRowsIndex % 2 == 0) newRow.setBackgroundColor(Color.WHITE)
                        // newRowsIndex grows only when a row is added, so rows stay contiguous
                        // even when slots are skipped.
                        view!!.findViewById<TableLayout>(R.id.old_table_layout).addView(newRow, newRowsIndex++, layoutParams)
                    }
                    // every user slot has its own 16-byte label, used or not
                    asciiAddr += 16
                    userNr++
                }
                }
            } finally { xMa.startKeepPanelLoop() } }
        }
        return root
    }

}
