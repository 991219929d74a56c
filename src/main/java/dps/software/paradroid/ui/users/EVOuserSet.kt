/*
 * Reads and writes one panel user record from a Fragment. showUserData reads the 10-byte record
 * and 16-byte label for the number in evo_user_nr and fills the form, and the save button writes
 * the record, two one-byte CRCs and the label back. The three option bitmask fields are shared
 * state: a read sets them, the click handlers flip their bits, and a save writes them as bytes 3,
 * 4 and 6. Each transfer stops the keep loop in MainActivity first and starts it again afterwards.
 * While gg.panelOnline is false, only a toast is shown.
 */
package dps.software.paradroid.ui.users

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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

class EVOuserSet : Fragment() {

    val TAG = "my"
    val firstUserDataAddr = 3056        // + (index-1)*10
    var firstAsciiAddr = 15943      //+  (index-1)*16             1-256
    var secondAsciiAddr = 20880      //+   (index-257)*16          index > 256
    var firstCRCuserCodeAddr = 36764    // + (index-1)
    var firstCRCcardAddr = 37763        // + (index-1)

    /**
     * Each mask holds eight bits, with bit k tied to child k+1 of its layout. A read sets the mask
     * and the click handlers change it.
     */
    var userCodeOptions =0
    var userAreaAssignment = 0
    var accessControlUserOptions = 0


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.evo_user_set, container, false)
        return view
    }



    /**
     * Child i, for i from 1 to 8, toggles bit i-1 of userCodeOptions, and child 0 gets no
     * listener. The background is chosen from the bit before the flip: a set bit that is being
     * cleared turns the child white, and a clear bit that is being set gets the border, so a
     * bordered child marks a set bit. For child 3, compa is 4, and a mask of 0x05 becomes 0x01.
     */
    fun makeCodeOptionsOnClickers(option_layout: LinearLayout) {
        for (i in 1..8){
            val subChildes = option_layout.getChildAt(i)
            subChildes.setOnClickListener {
                val compa = (1 shl (i-1))
                if (userCodeOptions and compa > 0) subChildes.setBackgroundResource(R.color.my_white)
                else subChildes.setBackgroundResource(R.drawable.textview_border)
                userCodeOptions = userCodeOptions xor compa
            }
        }
    }

    /**
     * Toggles bits the same way as makeCodeOptionsOnClickers, but on userAreaAssignment.
     */
    fun makeAreaOptionsOnClickers(option_layout: LinearLayout) {
        for (i in 1..8){
            val subChildes = option_layout.getChildAt(i)
            subChildes.setOnClickListener {
                val compa = (1 shl (i-1))
                if (userAreaAssignment and compa > 0) subChildes.setBackgroundResource(R.color.my_white)
                else subChildes.setBackgroundResource(R.drawable.textview_border)
                userAreaAssignment = userAreaAssignment xor compa
            }
        }
    }

    /**
     * Toggles bits the same way as makeCodeOptionsOnClickers, but on accessControlUserOptions.
     */
    fun makeAccessOptionsOnClickers(option_layout: LinearLayout) {
        for (i in 1..8){
            val subChildes = option_layout.getChildAt(i)
            subChildes.setOnClickListener {
                val compa = (1 shl (i-1))
                if (accessControlUserOptions and compa > 0) subChildes.setBackgroundResource(R.color.my_white)
                else subChildes.setBackgroundResource(R.drawable.textview_border)
                accessControlUserOptions = accessControlUserOptions xor compa
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The form is loaded once here and again each time bt_select_user is pressed.
        showUserData()
        //  loading options functions
        val option_layout = requireView().findViewById<LinearLayout>(R.id.evo_user_option_layout)
        makeCodeOptionsOnClickers(option_layout)
        val area_layout = requireView().findViewById<LinearLayout>(R.id.evo_user_areas_layout)
        makeAreaOptionsOnClickers(area_layout)
        val access_layout = requireView().findViewById<LinearLayout>(R.id.evo_user_access_layout)
        makeAccessOptionsOnClickers(access_layout)
        val bt_show_user = requireView().findViewById<Button>(R.id.bt_select_user)
        bt_show_user.setOnClickListener {
            showUserData()
        }
        val bt_save = requireView().findViewById<Button>(R.id.bt_evo_save_user)
        bt_save.setOnClickListener {
            // A user number outside 1..999, or a field that is not a number, saves nothing.
            val userNr = requireView().findViewById<EditText>(R.id.evo_user_nr).text.toString().toIntOrNull()?.takeIf { it in 1..999 } ?: return@setOnClickListener
            //   collecting Data to save
            val codeAra = if (requireView().findViewById<EditText>(R.id.evo_user_code).text.toString() != "000000") gg.bytesAraFrom6charString(requireView().findViewById<EditText>(R.id.evo_user_code).text.toString()).toUByteArray() else ubyteArrayOf(0x00u,0x00u,0x00u)
            // The level goes in the high four bits and the schedule in the low four, so level 3
            // with schedule 5 gives 0x35, which showUserData splits back. If either field is not a
            // number, nothing is saved.
            val levelSchedul = (((requireView().findViewById<EditText>(R.id.evo_user_level).text.toString().toIntOrNull() ?: return@setOnClickListener) shl 4)+(requireView().findViewById<EditText>(R.id.evo_user_sched).text.toString().toIntOrNull() ?: return@setOnClickListener)).toUByte()
            val cardSer = requireView().findViewById<EditText>(R.id.evo_user_cardSN).text.toString().toUByteOrNull() ?: return@setOnClickListener
            val cardNR = requireView().findViewById<EditText>(R.id.evo_user_cardNR).text.toString().toIntOrNull() ?: return@setOnClickListener
            // The card number is split high byte first: 1234 is 0x04D2, which gives cardH 0x04 and
            // cardL 0xD2. Only the low 16 bits are kept.
            val cardH = (cardNR and 0xFF00 shr 8).toUByte()
            val cardL = (cardNR and 0x00FF).toUByte()

            if (gg.panelOnline){
                val xMa = requireActivity() as MainActivity
                xMa.stopKeepPanelLoop()
                // The label is taken now, as the view may be gone when the writes before it are done.
                val label = requireView().findViewById<EditText>(R.id.evo_user_label).text.toString()
                // The writes run on GlobalScope, so the view's lifecycle does not cancel them.
                GlobalScope.launch (Dispatchers.Main){

                // The byte order matches the read in showUserData: code in bytes 0-2, then code
                // options, areas, level/schedule, access options, card serial, card high and card
                // low.
                val saveDataAra = ubyteArrayOf(codeAra[0], codeAra[1], codeAra[2], userCodeOptions.toUByte(), userAreaAssignment.toUByte(), levelSchedul, accessControlUserOptions.toUByte(), cardSer, cardH, cardL)
                // For example, user 2 starts at 3056 + 10 = 3066.
                val addrUserData: Int = firstUserDataAddr + (userNr - 1) * 10
                //  Save UserData
                tcp.sendAndGetEVO(command = 0x60, addr2Bytes = addrUserData, dataOrBackLena = saveDataAra)

                //  Save CRC user code
                tcp.sendAndGetEVO(command = 0x60, addr2Bytes = firstCRCuserCodeAddr+(userNr-1), dataOrBackLena = makeCRC(codeAra))
                //  Save CRC user card
                tcp.sendAndGetEVO(command = 0x60, addr2Bytes = firstCRCcardAddr+(userNr-1), dataOrBackLena = makeCRC(ubyteArrayOf(cardSer, cardH, cardL)))

                // Save label name
                val labelNameAra = ubyteArrayOf(0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u,0x20u)
                // The label is padded to 16 bytes with spaces. Of a label whose UTF-8 form is over 16
                // bytes, the first 16 are written.
                label.toByteArray(Charsets.UTF_8).take(16).toByteArray().toUByteArray().copyInto(labelNameAra,0,0)
                    // Users above 256 use the second label table, so user 300 is written at 20880
                    // + 43*16 = 21568.
                    if (userNr>256) tcp.sendAndGetEVO(command = 0x60, zerroData = 256, addr2Bytes = secondAsciiAddr+ (userNr - 257) * 16, dataOrBackLena = labelNameAra )
                    else tcp.sendAndGetEVO(command = 0x60, addr2Bytes = firstAsciiAddr+(userNr-1)*16, dataOrBackLena = labelNameAra)
                // The keep loop restarts only after all four writes and this 400 ms pause.
                delay(400)
                xMa.startKeepPanelLoop()
                }
            }else Toast.makeText(requireActivity(), "Panel Offline", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Computes one check byte over the array, taking each byte's bits from lowest to highest. When
     * the low crc bit differs from the data bit, crc is xored with 0x118 before the right shift;
     * otherwise it is only shifted. Because the shift drops bit 0, crc stays in 0..255, so toUByte
     * loses nothing. For [0x01], the eight steps give 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC and
     * 0x5E. An empty array gives 0.
     */
    fun makeCRC(ara: UByteArray): UByteArray {
        val g = 0x118

        var crc = 0
        var b = 0
        for (i in 0 until ara.size) {
            for (j in 0..7  ) {
                b = (((crc and 0x01) xor (((ara[i].toInt() and 0xFF) and (1 shl j)) shr j)))
                crc = ((b * g) xor crc) shr 1
            }
        }
        return ubyteArrayOf(crc.toUByte())
    }

    fun showUserData() {

        if (gg.panelOnline){
            val xMa = requireActivity() as MainActivity
            xMa.stopKeepPanelLoop()
            // This is filled by one of the two label reads below.
            var userLabelAra = byteArrayOf()
                // The read ends with the view; the keep loop restarts after it either way.
                viewLifecycleOwner.lifecycleScope.launch (Dispatchers.Main) { try {
                    // A non-numeric user number ends the read at once, and the finally block still
                    // restarts the keep loop.
                    val num = requireView().findViewById<EditText>(R.id.evo_user_nr).text.toString().toIntOrNull() ?: return@launch
                    //  read all user data
                    val backDataArray = tcp.sendAndGetEVO(addr2Bytes = firstUserDataAddr + (num - 1) * 10, dataOrBackLena = ubyteArrayOf(10u))

                    //  Read Label name
                    if (num <= 256) userLabelAra = tcp.sendAndGetEVO(addr2Bytes = firstAsciiAddr + (num - 1) * 16, dataOrBackLena = ubyteArrayOf(16u))
                    else {
                        // Numbers above 256 read from secondAsciiAddr, so number 300 reads at
                        // 21568.
                        userLabelAra = tcp.sendAndGetEVO(
                            zerroData = 256,
                            addr2Bytes = secondAsciiAddr + (num - 257) * 16,
                            dataOrBackLena = ubyteArrayOf(16u)
                        )
                    }
                    //  collect data to show
                    val codeAra = backDataArray.sliceArray(0..2)
                    // Masking with 0xFF maps each signed byte into 0..255, so byte 0xFF becomes
                    // 255 rather than -1.
                    userCodeOptions = backDataArray[3].toInt() and 0xFF
                    userAreaAssignment = backDataArray[4].toInt() and 0xFF
                    // For example, byte 0x35 gives level 3 and schedule 5.
                    val accLevel = (backDataArray[5].toInt() and 0xFF and 0xF0) shr 4
                    val scheduleAssignment = (backDataArray[5].toInt() and 0xFF and 0x0F)
                    accessControlUserOptions = backDataArray[6].toInt() and 0xFF
                    val cardSerialB: Int = backDataArray[7].toInt() and 0xFF
                    val cardH: Int = backDataArray[8].toInt() and 0xFF
                    val cardL: Int = backDataArray[9].toInt() and 0xFF

                    // Every A in the hex text is shown as 0, and the cursor is then placed at the
                    // end.
                    requireView().findViewById<EditText>(R.id.evo_user_code).setText(gg.stringFromHexArray(codeAra).replace("A", "0"))
                    requireView().findViewById<EditText>(R.id.evo_user_code).setSelection(requireView().findViewById<EditText>(R.id.evo_user_code).text.length)
                    // The bytes are decoded as UTF-8 and shown as read, including any padding
                    // spaces.
                    requireView().findViewById<EditText>(R.id.evo_user_label).setText(String(userLabelAra, Charsets.UTF_8))
                    gg.coloringOptions(userCodeOptions, requireView().findViewById(R.id.evo_user_option_layout))
                    gg.coloringOptions(userAreaAssignment, requireView().findViewById(R.id.evo_user_areas_layout))
                    requireView().findViewById<EditText>(R.id.evo_user_level).setText(String.format("%02d", accLevel))
                    requireView().findViewById<EditText>(R.id.evo_user_sched).setText(String.format("%02d", scheduleAssignment))
                    gg.coloringOptions(accessControlUserOptions, requireView().findViewById(R.id.evo_user_access_layout))
                    requireView().findViewById<EditText>(R.id.evo_user_cardSN).setText(String.format("%03d", cardSerialB))
                    // For example, card high 0x04 and low 0xD2 show as 01234.
                    requireView().findViewById<EditText>(R.id.evo_user_cardNR).setText(String.format("%05d", (cardH * 256 + cardL)))
                } finally { xMa.startKeepPanelLoop() } }
        }else Toast.makeText(requireActivity(), "Panel Offline", Toast.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the shared gg.tcpIsBusy flag whenever the view goes, including when the view's
        // lifecycle scope cancelled a read from showUserData.
        gg.tcpIsBusy = false
    }
}
