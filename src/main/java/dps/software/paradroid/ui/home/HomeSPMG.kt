/*
 * Shows the status and options of a connected alarm panel on one screen and lets the user write
 * the phone's clock to the panel. On creation it launches a coroutine tied to the view's
 * lifecycle. That coroutine stops the activity's panel keep loop and, if gg.panelOnline is false,
 * tries to connect through port2026 and MainActivity. It then either returns to the start screen
 * or runs four sendAndGetSP reads in order, decoding each reply by fixed byte offsets into labels.
 * The set-time button builds a 32-byte request from the phone's calendar and sends it in its own
 * coroutine. Both coroutines restart the keep loop in a finally block (the first only while the
 * ventilator view is visible) and share the backDataArray buffer, while gg carries connection
 * state and flags such as tcpIsBusy.
 */
package dps.software.paradroid.ui.home

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import java.text.SimpleDateFormat
import java.util.Calendar
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.TAG
import dps.software.paradroid.gg
import dps.software.paradroid.port2026
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All work is set up in onCreateView, and onDestroyView only clears gg.tcpIsBusy.
 */
class HomeSPMG : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The root is kept and returned at the end, and the button listener is bound on it
        // directly, because requireView() is not usable until onCreateView has returned.
        val root = inflater.inflate(R.layout.sp_home, container, false)
        // One buffer shared by the status coroutine and the set-time coroutine, replaced by each
        // reply. It starts empty, so nothing may read it before the first sendAndGetSP.
        var backDataArray = ByteArray(0)
        // The fragment must be hosted by MainActivity; the cast throws otherwise.
        val xMa = activity as MainActivity

        // Indexed by the power-trouble sub code minus one, so codes 1 to 10 select an entry; for
        // example sub 3 gives "Auxiliary overload".
        val trbl2Array = arrayOf("Low/no battery", "AC failure", "Auxiliary overload", "Wireless keypad AC failure", "Wireless keypad battery", "Wireless repeater AC", "Wireless repeater battery", "Wireless siren AC failure", "Wireless siren battery", "Remote low battery")


        // Indexed by the communication sub code minus one, so codes 1 to 12 are valid; code 4
        // selects the empty entry and prints nothing after "Communication trouble. ".
        val trbl4Array = arrayOf("Telephone line", "monitoring telephone 1", "monitoring telephone 2", "", "voice telephone", "communicate with PC", "IP receiver 1 or 2, GPRS", "IP receiver 1 or 2, IP", "GSM no service", "IP module no service", "GSM RF jamming", "IP receiver unregistered")

        val moduleNames = arrayOf("2WPGM","Keypad bus","ZX8 bus module", "RTX3 bus module","Wireless siren","GSM/GPRS module","","","","")
        val moduleNamesExt = arrayOf("2WPGM", "Keypad bus", "ZX8 bus module", "RTX3 bus module", "Wireless keypad", "Wireless repeater", "", "VDMP3", "PCS series", "IP100", "Wireless siren")

        // The coroutine belongs to the view's lifecycle, so it is cancelled when the view is
        // destroyed. The try has no catch: on an exception or cancellation only the finally block
        // runs.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {

            // The keep-alive loop is stopped so its traffic does not interleave with these
            // requests. It is restarted when the reads are done or the view goes, but not on the
            // offline path, which hides the fan.
            xMa.stopKeepPanelLoop()

            if (!gg.panelOnline) {    // check if an open connection to panel present


                // Returns false when the port could not be set up, which leads to the toast; the
                // connect call below is made only on success.
                val connected = port2026.setPort2026panelType(gg.espPanelType)
                if (!connected) // connection was not succesfull.
                {
                    Toast.makeText(activity, "Connection Error. Check WiFi SSID.", Toast.LENGTH_LONG)
                            .show()
                } else { //connection is ok now. Connecting to the panel
                    // Waits 200 ms between a successful port setup and the panel connect.
                    delay(200)
                    xMa.connectPanelSPandEVO()
                }

            }

            // The flag is read again after the connect attempt. A skipped or failed attempt leaves
            // it false and sends the user back to the start screen.
            if (!gg.panelOnline) {     // stays offline, no luck w/ connection
                xMa.ventilator.visibility = View.GONE
                // The busy flag is cleared before leaving, as onDestroyView also does.
                gg.tcpIsBusy = false
                findNavController().navigate(R.id.nav_start)
            } else {     // connection to panel is OK. reading STATUS and Options info
                // These labels come from values already held in gg and need no request.
                requireView().findViewById<TextView>(R.id.value_PanelID_sp).text =
                        gg.panelIDstring
                requireView().findViewById<TextView>(R.id.panel_type_sp).text =
                        gg.strPanelName
                requireView().findViewById<TextView>(R.id.panelSN_sp).text =
                        gg.panelSnStr
                requireView().findViewById<TextView>(R.id.pcpass_sp).text =
                        gg.pcPassString


                // ---------------- start Reading Status Info 0x00008000. Internal Traubles

                requireView().findViewById<TextView>(R.id.paneltype).text =
                        String.format("%d", gg.panelTypeFromInit)

                // Status block 0x8000. The reply must hold at least 11 bytes: bytes 0 to 4 carry
                // trouble codes and bytes 5 to 10 the panel date and time.
                backDataArray = tcp.sendAndGetSP(32768)

                // The raw signed bytes are passed to String.format and printed as numbers.
                val yearDigit1 = backDataArray[5]
                val yearDigit2 = backDataArray[6]
                val month = backDataArray[7]
                val day = backDataArray[8]
                val hour = backDataArray[9]
                val minute = backDataArray[10]


                // The two year values are printed side by side, the second padded to two digits,
                // so 20 and 24 show as 2024 and 20 and 5 as 2005.
                requireView().findViewById<TextView>(R.id.panelTime_sp).text =
                        String.format("%02d.%02d.%d%02d %02d:%02d", day, month, yearDigit1, yearDigit2, hour, minute)

                val currentTimestamp = System.currentTimeMillis()
                // Fields are not zero-padded and the two year values are joined, the second padded
                // to two digits. For example, day 5, month 3, year values 20 and 24, 14:07 gives
                // "5-3-2024 14:7:0".
                val timeDateString = String.format("%d-%d-%d%02d %d:%d:%d",day, month, yearDigit1, yearDigit2, hour, minute, 0)


                // The pattern accepts the unpadded string built above; k reads the hour as 1 to
                // 24. The date is read in the device's default time zone, so it compares directly
                // with the phone's clock.
                val date = SimpleDateFormat("dd-MM-yyyy k:m:s").parse(timeDateString)
                val timeDifference = date!!.time - currentTimestamp
                // Within 30 minutes either way the time shows green. For example, a panel at 14:07
                // and a phone at 14:40 differ by about 33 minutes, so the time turns red.
                if (timeDifference <= 1800000 && timeDifference >= -1800000) // within thirty minutes = 1800000
                {
                    requireView().findViewById<TextView>(R.id.panelTime_sp).setTextColor(Color.parseColor("#248828"))
                } else {
                    requireView().findViewById<TextView>(R.id.panelTime_sp).setTextColor(Color.parseColor("red"))
                }
//------------------------------------------

                var trbl_int_main = backDataArray[0].toInt() and 0xFF
                // Holds the sub code from the last branch that read one, which is the value the
                // log below prints.
                var trbl_int_sub = 0
                var troubleTextShown = false
                // troubleTextShown true means the text was written without an exception, not that a
                // trouble exists.
                if (trbl_int_main == 0) {
                    try {
                        requireView().findViewById<TextView>(R.id.trbl_text_sp).text =
                                "No Troubles Found"
                        troubleTextShown = true
                    } catch (err: Exception) {
                        troubleTextShown = false
                    }
                } else {
                    // An out-of-range index in any branch below throws. Appends already made stay
                    // on screen, the rest are skipped, and the catch sets troubleTextShown false so
                    // the indexes get logged below.
                    try {
                        // Bits are tested from lowest to highest and each set bit appends its own
                        // line. Main 0x05 therefore gives the zone line followed by the bell line,
                        // added after whatever the view already holds.
                        if (trbl_int_main and 0b00000001 != 0)   //zone trouble
                        {
                            // The zone and power branches both read their sub code from byte 2.
                            trbl_int_sub = backDataArray[2].toInt() and 0xFF
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. Sub:%s\n",
                                            "Wireless zone low battery",
                                            trbl_int_sub.toString()
                                    )
                            )
                        }
                        if (trbl_int_main and 0b00000010 != 0)   //power trouble
                        {
                            trbl_int_sub = backDataArray[2].toInt() and 0xFF
                            trbl_int_sub = if (trbl_int_sub == 0) 1 else trbl_int_sub //so sub will never be 0, so index will never be -1
                            // Sub 0 or 1 gives "Low/no battery", and sub 10 gives "Remote low
                            // battery". Sub 11 or more throws and ends the remaining branches.
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. %s\n",
                                            "Power trouble",
                                            trbl2Array[trbl_int_sub - 1]
                                    )
                            )
                        }
                        if (trbl_int_main and 0b00000100 != 0)   //bell trouble
                        {
                            trbl_int_sub = backDataArray[3].toInt() and 0xFF
                            // Only sub codes 1 and 2 add text; any other bell sub code sets the
                            // bit but appends nothing.
                            when (trbl_int_sub) {
                                1 -> {
                                    requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                            "Bell trouble. Bell disconnected on control panel\n"
                                    )
                                }
                                2 -> {
                                    requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                            "Bell trouble. Bell overload on control panel\n"
                                    )
                                }
                            }
                        }
                        if (trbl_int_main and 0b00001000 != 0)   //Communication Trouble
                        {
                            // Byte 4 is the sub code for communication, tamper, module tamper and
                            // fire loop alike. Only the communication branch maps it to text; the
                            // others print the number.
                            trbl_int_sub = backDataArray[4].toInt() and 0xFF
                            trbl_int_sub = if (trbl_int_sub == 0) 1 else trbl_int_sub //so sub will never be 0, so index will never be -1
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. %s\n",
                                            "Communication trouble",
                                            trbl4Array[trbl_int_sub - 1]
                                    )
                            )
                        }
                        if (trbl_int_main and 0b00010000 != 0)   //Tamper and zone wiring failure
                        {
                            trbl_int_sub = backDataArray[4].toInt() and 0xFF
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. %s\n",
                                            "Tamper and zone wiring failure",
                                            trbl_int_sub.toString()
                                    )
                            )
                        }
                        if (trbl_int_main and 0b00100000 != 0)   //Module tamper trouble
                        {
                            trbl_int_sub = backDataArray[4].toInt() and 0xFF
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. %s\n",
                                            "Module tamper trouble",
                                            trbl_int_sub.toString()
                                    )
                            )
                        }
                        if (trbl_int_main and 0b01000000 != 0)   //Fire loop trouble
                        {
                            trbl_int_sub = backDataArray[4].toInt() and 0xFF
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append(
                                    String.format(
                                            "%s. %s\n",
                                            "Fire loop trouble",
                                            trbl_int_sub.toString()
                                    )
                            )
                        }
                        if (trbl_int_main and 0b10000000 != 0)   //Timer loss
                        {
                            // Timer loss has no sub code and appends a fixed line.
                            requireView().findViewById<TextView>(R.id.trbl_text_sp).append("Timer loss\n")
                        }
                        troubleTextShown = true
                    } catch (err: Exception) {
                        troubleTextShown = false
                    }
                }

                // Logs the main code and the last sub code only when writing the trouble text
                // threw.
                if (!troubleTextShown) {
                    Log.i(
                            TAG,
                            String.format(
                                    "wrong TRBL index: trbl_int_main=%d. trbl_int_sub=%d",
                                    trbl_int_main,
                                    trbl_int_sub
                            )
                    )
                }

                // ---------------- start Reading Status Info 0x00000B90 Option info. Status Reeq
                // master code = backDataArray 24,25,26; installer code = backDataArray 18,19,20
                backDataArray = tcp.sendAndGetSP(2960)
                // Block 0x0B90. The range 24..26 is inclusive, three bytes, so the reply must be
                // at least 27 bytes long.
                var bytesRead = backDataArray.sliceArray(24..26)
                // The bytes are turned into text by gg.stringFromHexArray, and every "A" in that
                // text is shown as "0"; the installer code below is handled the same way.
                requireView().findViewById<TextView>(R.id.master_code_sp).text =
                        String.format("%s", gg.stringFromHexArray(bytesRead).replace("A", "0"))
                bytesRead = backDataArray.sliceArray(18..20)
                requireView().findViewById<TextView>(R.id.installer_code_sp).text =
                        String.format("%s", gg.stringFromHexArray(bytesRead).replace("A", "0"))

//---------------- start Reading Status Info 0x00000890 Options. ATZ
// atz: byte 9 bit 0
// byte 10 bit 1 operated as EOL
// byte 9 bits 2 and 3 in combination - tamper ON/OFF
// byte 4 bit 0 2 partitions = 1, one partition=0

                backDataArray = tcp.sendAndGetSP(2192)
                // Block 0x0890. Byte 9 is used twice: bit 0 for ATZ and bits 2 and 3 for tamper.
                val option1byte = backDataArray[9]
                if (option1byte.toInt() and 0b00000001 != 0)  // ATZ
                {
                    requireView().findViewById<TextView>(R.id.atz_on_off_sp).text = "ON"
                    // The ATZ state is also stored in gg, where other code can read it.
                    gg.atzOn = true

                } else {
                    requireView().findViewById<TextView>(R.id.atz_on_off_sp).text = "OFF"
                    gg.atzOn = false
                }

                val option3byte = backDataArray[10]
                if (option3byte.toInt() and 0b00000010 != 0)  // EOL. //  if (option3byte.toInt()>0)  - Error as byte can be -128-127
                {
                    requireView().findViewById<TextView>(R.id.eol_on_off_sp).text = "ON"
                } else {
                    requireView().findViewById<TextView>(R.id.eol_on_off_sp).text = "OFF"
                }

                // Only bits 2 and 3 remain after the mask. For example, byte 0x09 masks to 0b1000
                // and shows "Trbl/Alarm", while 0x01 masks to 0 and shows "Tamper OFF".
                when (option1byte.toInt() and 0b00001100)   // read the useful bits 2,3 of Tamper
                {
                    0b00000100 -> requireView().findViewById<TextView>(R.id.tamper_on_off_sp).text =
                            "Trbl Only"
                    0b00001000 -> requireView().findViewById<TextView>(R.id.tamper_on_off_sp).text =
                            "Trbl/Alarm"
                    0b00001100 -> requireView().findViewById<TextView>(R.id.tamper_on_off_sp).text =
                            "Alarm/Alarm"
                    else -> requireView().findViewById<TextView>(R.id.tamper_on_off_sp).text =
                            "Tamper OFF"
                }

                val option0byte = backDataArray[4]
                if (option0byte.toInt() and 0b00000001 != 0)  // Partitions v1/v2 01/00
                {
                    requireView().findViewById<TextView>(R.id.area1_label_sp).text = "Two Partitions"
                } else {
                    requireView().findViewById<TextView>(R.id.area1_label_sp).text =
                            "One Partition"
                }

                // ---------------- start Reading Status Info 0x000008D0 Options 2. Delays and bell timers

                backDataArray = tcp.sendAndGetSP(2256)
                // Block 0x08D0. Each byte is masked to 0..255, so a raw byte 0xB4 shows as 180 sec
                // rather than -76. The reply must be at least 26 bytes long.
                val EntryDelay1 = backDataArray[0].toInt() and 0xFF
                val EntryDelay2 = backDataArray[1].toInt() and 0xFF
                val ExitDelay1 = backDataArray[22].toInt() and 0xFF
                val ExitDelay2 = backDataArray[23].toInt() and 0xFF
                // The bell timers at bytes 24 and 25 are labelled in minutes, unlike the delays,
                // which are labelled in seconds.
                val Bell1Timer = backDataArray[24].toInt() and 0xFF
                val Bell2Timer = backDataArray[25].toInt() and 0xFF

                requireView().findViewById<TextView>(R.id.entry1_sp).text =
                        String.format("%d sec", EntryDelay1)
                requireView().findViewById<TextView>(R.id.entry2_sp).text =
                        String.format("%d sec", EntryDelay2)
                requireView().findViewById<TextView>(R.id.exit1_sp).text =
                        String.format("%d sec", ExitDelay1)
                requireView().findViewById<TextView>(R.id.exit2_sp).text =
                        String.format("%d sec", ExitDelay2)
                requireView().findViewById<TextView>(R.id.bell1_sp).text =
                        String.format("%d min", Bell1Timer)
                requireView().findViewById<TextView>(R.id.bell2_sp).text =
                        String.format("%d min", Bell2Timer)

            }

        } finally { if (xMa.ventilator.visibility == View.VISIBLE) xMa.startKeepPanelLoop() } }

// Set On Click for Set PanelTime Button
        root.findViewById<Button>(R.id.but_set_time).setOnClickListener {
            // When the panel is offline the tap does nothing and shows no message.
            if (gg.panelOnline) {

                val c = Calendar.getInstance()

                c.timeInMillis = System.currentTimeMillis()


                var YearInt = c.get(Calendar.YEAR)

                // Calendar.MONTH counts from 0, so January becomes 1.
                var MonthInt = c.get(Calendar.MONTH) + 1
                var DayInt = c.get(Calendar.DAY_OF_MONTH)

                var HourInt = c.get(Calendar.HOUR_OF_DAY)
                var MinuInt = c.get(Calendar.MINUTE)

                // The request is 32 bytes with 0x14 in byte 0 and the date in bytes 1 to 5; bytes
                // 6 to 31 stay zero.
                val SendAra = ByteArray(32)
                SendAra[0] = 0x14
                // Only the years past 2000 are sent, so 2024 goes out as 24.
                SendAra[1] = (YearInt - 2000).toByte()
                SendAra[2] = MonthInt.toByte()
                SendAra[3] = DayInt.toByte()
                SendAra[4] = HourInt.toByte()
                SendAra[5] = MinuInt.toByte()


                    // The write is sent whole; the label is set only while the view is there.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                        xMa.stopKeepPanelLoop()
                        // The reply goes into the shared buffer but is not read here.
                        backDataArray = tcp.sendAndGetSP(0, 48, SendAra)
                        // Only a write the panel answered (panelOnline stays true) changes the label.
                        if (gg.panelOnline) requireView().findViewById<TextView>(R.id.panelTime_sp).setTextColor(
                                Color.parseColor(
                                        "#248828"
                                )
                        )
                        // The label shows the phone time captured at the tap, with a four-digit
                        // year, not a value read back from the panel.
                        if (gg.panelOnline) requireView().findViewById<TextView>(R.id.panelTime_sp).text =
                                String.format("%02d.%02d.%d %02d:%02d", DayInt, MonthInt, YearInt, HourInt, MinuInt)
                    } finally { xMa.startKeepPanelLoop() } }

                }
            }
    return root
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The busy flag is cleared each time the view goes, whichever path the status coroutine
        // took.
        gg.tcpIsBusy = false
    }
    }
