/*
 * Lists the users stored in the panel's memory as rows of a table, reading them over the tcp link
 * while the panel is online. onCreateView pauses the MainActivity keep-alive loop. A coroutine
 * tied to the view then reads the code records in 100-byte blocks and, for each slot holding a
 * code or card, fetches its 16-byte name and inserts a filled-in row. A finally block restarts the
 * keep-alive loop whether the read completes or is cancelled, and onDestroyView clears
 * gg.tcpIsBusy. When the panel is offline only a toast is shown and the empty layout is returned.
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
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EVOusers : Fragment() {
    val TAG = "my"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.evo_users, container, false)
        if (gg.panelOnline) {
            val xMa = activity as MainActivity
            // Keep-alive polling is paused while the user table is read, and restarted after every
            // block has been processed or when the view goes.
            xMa.stopKeepPanelLoop()
            // Code records begin at 3056 and advance 100 per block; names begin at 15943 in bank 0
            // and advance 16 per slot.
            var codeAdress = 3056
            var nameAdress = 15943
            var nameBank = 0
            // Child index for the next row; starting at 1 puts rows after the first existing child
            // of old_table_layout, and its parity alternates row backgrounds.
            var addCounter = 1

            val lp = TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT
            )

            // Counts every slot, used or empty, so the number shown is the slot position, not a
            // count of listed users.
            var userCountForDisplay = 1
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                // 100 blocks of 10 slots, less the skipped final slot, covers 999 slots.
                for (block in 0..99) {
                    val all100 = tcp.sendAndGetEVO(
                        addr2Bytes = codeAdress,
                        dataOrBackLena = ubyteArrayOf(100u)
                    )
                    for (offset in 0..9) {
                        // The last user slot of the last block is not read
                        if (block == 99 && offset == 9) break
                        // Each slot is 10 bytes: three code bytes, function code, areas, access
                        // zone, plus zone, card serial, then card number high and low. For block
                        // 2, offset 3 the record starts at 3056+200+30 = 3286.
                        val index1 = offset * 10
                        val index2 = index1 + 2

                        val codeAra = all100.sliceArray(index1..index2)
                        val functionCode = all100[index1 + 3].toUByte()
                        val userAreas = all100[index1 + 4].toUByte()
                        val userAccessZone = all100[index1 + 5]
                        val userPlusZone = all100[index1 + 6].toUByte()
                        val userCardSerial = all100[index1 + 7].toUByte()
                        val cardNumH = all100[index1 + 8].toUByte().toInt()
                        val cardNumL = all100[index1 + 9].toUByte().toInt()

                        // A slot is listed when its code bytes or card serial are nonzero; empty
                        // slots still advance the counter and name address below.
                        if (
                            codeAra[0].toUByte()+
                            codeAra[1].toUByte()+
                            codeAra[2].toUByte()+
                            userCardSerial
                            != 0u
                        ) {
                            // The name of slot n up to 256 lies at 15943+16*(n-1) in bank 0, e.g.
                            // slot 3 at 15975.
                            val all16 = tcp.sendAndGetEVO(
                                zerroData = nameBank,
                                addr2Bytes = nameAdress,
                                dataOrBackLena = ubyteArrayOf(16u)
                            )

                            val rowView = inflater.inflate(
                                R.layout.blank_users_add_row,
                                container,
                                false
                            )

                            val table = rowView.findViewById<TableLayout>(R.id.new_table_layout)

                            val userNr = table.findViewById<TextView>(R.id.new_user_nr)
                            userNr.text = String.format("%03d", userCountForDisplay)

                            val userCode = table.findViewById<TextView>(R.id.new_userCode)
                            // Every A in the hex text of the code bytes is shown as 0.
                            userCode.text = gg.stringFromHexArray(codeAra)
                                .replace("A","0")

                            val userAreaBox = table.findViewById<TextView>(R.id.new_userAreas)
                            userAreaBox.text = gg.getStrFromAreasUByte(userAreas)


                            val userCardBox = table.findViewById<TextView>(R.id.new_userCard)
                            // Card number joins the two bytes as high*256+low, e.g. serial 5 with
                            // bytes 1 and 44 gives Card 005:00300.
                            userCardBox.text =
                                String.format("Card %03d:%05d", userCardSerial.toInt(), cardNumH*256+cardNumL)

                            val userName = table.findViewById<TextView>(R.id.new_userName)
                            userName.text = all16.toString(Charsets.US_ASCII)
                            // The area box gets the type1_area1_default background unless the
                            // function code byte is ASCII H (72).
                            if (functionCode != "H".single().code.toUByte()) userAreaBox.setBackgroundResource(
                                R.drawable.type1_area1_default
                            )
                            // The card box is marked when the plus zone and access zone bytes do
                            // not sum to zero.
                            if (userPlusZone.toInt()+userAccessZone!=0) {
                                userCardBox.setBackgroundResource(
                                    R.drawable.type3_area12_default
                                )
                            }
                            if (addCounter % 2 == 0) table.setBackgroundColor(Color.WHITE)
                            // The coroutine body runs after onCreateView has returned, so the
                            // fragment's view is set by then.
                            val oldTable =
                                view!!.findViewById<TableLayout>(R.id.old_table_layout)
                            oldTable.addView(
                                /* child = */ table,
                                /* index = */ addCounter,
                                /* params = */ lp
                            )
                            addCounter++
                        }
                        userCountForDisplay++
                        nameAdress += 16
                        // Names of users from 257 on are stored in the second EEPROM bank
                        if (userCountForDisplay == 257) {
                            // After slot 256 the name address restarts, e.g. slot 257 at 20880 and
                            // slot 258 at 20896, both with bank 256.
                            nameAdress = 20880
                            nameBank = 256
                        }
                    }
                    // Moves to the next block of ten code records.
                    codeAdress += 100
                }
            } finally { xMa.startKeepPanelLoop() } }
        } else Toast.makeText(activity,"Panel Offline", Toast.LENGTH_LONG).show()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared busy flag when the view goes; the reading coroutine runs in the view
        // lifecycle scope and is cancelled at this point too.
        gg.tcpIsBusy = false
    }
}
