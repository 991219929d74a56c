/*
 * Shows a table of 32 doors read from the panel over TCP. When gg.panelOnline is set, it pauses
 * the activity's keep-panel loop and reads the serial, option and label blocks by address inside a
 * Main-dispatched coroutine. It then builds one row per door and restarts the loop. When the panel
 * is offline it only shows a toast. Destroying the view clears gg.tcpIsBusy.
 */
package dps.software.paradroid.ui.global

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NE96doors : Fragment() {
    val TAG = "my"
    /**
     * The serial block holds four bytes per door, so 32 doors take 128 bytes: 13244 + 128 = 13372,
     * where the option block starts.
     */
    val startAddrSerial = 13244

    //32x4 bytes
    val startAddrOptions = 13372
    /**
     * Labels start right after the 32 option bytes (13372 + 32 = 13404) and use 16 bytes per door,
     * fetched as 16 reads at steps of 32.
     */
    val startAddrASCII = 13404

    var serialsAra = byteArrayOf()
    var optionsAra = byteArrayOf()
    var asciiAra = byteArrayOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.evo_doors, container, false)


        if (gg.panelOnline) {
            val xMa = (activity as MainActivity)
            // Polling stays paused through all the reads and row building, and startKeepPanelLoop
            // at the end of the coroutine resumes it.
            xMa.stopKeepPanelLoop()//stop loop screen update

            val layoutParams = TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            GlobalScope.launch(Dispatchers.Main) {

                serialsAra = tcp.sendAndGetSP(startAddrSerial)//RECEIVE
                serialsAra += tcp.sendAndGetSP(startAddrSerial + 32)//RECEIVE
                serialsAra += tcp.sendAndGetSP(startAddrSerial + (32 * 2))//RECEIVE
                serialsAra += tcp.sendAndGetSP(startAddrSerial + (32 * 3))//RECEIVE
                optionsAra = tcp.sendAndGetSP(startAddrOptions)//RECEIVE
                // The labels are reset before appending, while the serials are reset by the plain
                // assignment above.
                asciiAra = byteArrayOf()
                for (row in 0..15) {
                    asciiAra += tcp.sendAndGetSP(startAddrASCII + (32 * row))//RECEIVE
                }

                //ADD ROWS
                for (i in 0..31) {
                    //INF BLANK DOORS ROW
                    val doorLayer = inflater.inflate(R.layout.blank_door_add_row, container, false)
                        val newDoor = doorLayer.findViewById<TableLayout>(R.id.new_door_layout)
                        newDoor.findViewById<TextView>(R.id.new_door_nr).text = String.format("%02d", i + 1)
                        // Door i uses serial bytes 4i through 4i+3; for example, door 03 (i = 2)
                        // uses bytes 8 to 11.
                        newDoor.findViewById<TextView>(R.id.new_door_serial).text = gg.stringFromHexArray(serialsAra.sliceArray((i * 4)..(i * 4) + 3))

                        // The byte is compared as unsigned, so values 0x80 and above count as set
                        // instead of negative.
                        if (optionsAra[i].toUByte() > 0u) {
                            newDoor.findViewById<TextView>(R.id.new_door_serial)
                                .setBackgroundResource(R.drawable.type3_area12_default)
                        }
                        // Door i uses label bytes 16i through 16i+15, decoded as US-ASCII.
                        newDoor.findViewById<TextView>(R.id.new_door_label).text =
                            String(asciiAra.sliceArray((i * 16)..(i * 16) + 15), Charsets.US_ASCII)
                    // Rows are inserted at index i + 1, after the table's existing first child, so
                    // they stay in door order.
                    root.findViewById<TableLayout>(R.id.old_door_layout).addView(newDoor, i + 1, layoutParams)
                }

                xMa.startKeepPanelLoop()
            }
        }
        else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The shared busy flag is cleared when the view is torn down, whether or not the coroutine
        // has finished.
        gg.tcpIsBusy = false
    }
}
